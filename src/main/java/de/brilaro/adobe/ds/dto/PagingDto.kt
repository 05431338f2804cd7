/*
 * Gives any paging source a lazily paging DTO iterator.
 */
package de.brilaro.adobe.ds.dto

val <ResourceType, PageType : Collection<ResourceType>> PagingDto<ResourceType, PageType>.dtoIterator
        : PagingDtoIterator<ResourceType, PageType>
    get() = PagingDtoIterator(this)
