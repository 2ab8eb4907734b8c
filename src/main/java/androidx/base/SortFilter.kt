package androidx.base

/** One filter of a sort class: its key, its name and its values (name to value). */
class SortFilter(var key: String?, var name: String?, var values: LinkedHashMap<String, String>?)
