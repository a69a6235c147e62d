package app.geometry

/**
 * Names a JSON field of a model and whether the model needs it.
 */
data class FieldSpec(val name: String, val required: Boolean)
