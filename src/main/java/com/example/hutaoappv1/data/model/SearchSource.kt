/*
 * Search back ends, each with a display label and a relative API path; ZHIHU is the only one with
 * an empty path.
 */
package com.example.hutaoappv1.data.model

enum class SearchSource(val label: String, val apiPath: String) {
    ZHIHU("纸糊", ""),
    LOCAL("超级搜索", "api/app/an/a/api/local_search.php"),
    JJ("绿江", "api/app/an/a/api/ksearch/jj.php"),
    QIDIAN("潇湘/红袖", "api/app/an/a/api/ksearch/qidian.php"),
    FANQIE("番茄/蛋花/头条", "api/app/an/a/api/ksearch/fanqie.php"),
    QIMAO("七猫/熊猫脑洞", "api/app/an/a/api/ksearch/qimao.php"),
    SHUQI_SHORT("书旗-短篇", "api/app/an/a/api/ksearch/shuqi_short.php"),
    SHUQI_LONG("书旗-长篇", "api/app/an/a/api/ksearch/shuqi_long.php")
}
