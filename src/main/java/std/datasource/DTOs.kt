package std.datasource

/**
 * Builds a DTO of the data source with the fields the block puts.
 */
fun buildDTO(dataSourceId: String, block: DTOBuilder.() -> Unit): DTO {
    val builder = DTOBuilder.define(dataSourceId)
    builder.block()
    return builder.create()
}
