package androidx.base

/** One site of the config: 0 XML, 1 JSON, 3 spider. */
class SourceBean {
    var key: String? = null
    var name: String? = null
    var type = 0
    var api: String? = null
    var ext: String? = null
    var searchable = 1
    var header: Map<String, String>? = null

    val isSearchable: Boolean get() = searchable != 0
    val httpHeaders: Map<String, String>? get() = header
}

typealias Site = SourceBean
