/*
 * Declares an empty final class with no members.
 */
package app.integration;

public final class IntegrationResultMapping {
}
