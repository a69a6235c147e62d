package com.calrilin.billing;

/**
 * The answer to a billing command: a billing response code (-1 for a dropped service) and its
 * value, if any. The engine's scripts implement it and hand it in.
 */
public interface UnityCallback
{
    /**
     * value may be null when the command has nothing to return.
     */
    void onResult(int responseCode, Object value);
}
