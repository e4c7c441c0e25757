/*
 * Bundles the home screen's notice and hot-post lists with the settings for each section.
 */
package com.example.hutaoappv1.data.model

data class HomeBbsFeed(
    val noticeSection: HomeBbsSectionConfig = HomeBbsSectionConfig(),
    val hotPostSection: HomeBbsSectionConfig = HomeBbsSectionConfig(),
    val notices: List<HomeNoticeItem> = emptyList(),
    val hotPosts: List<HomeHotPostItem> = emptyList()
) {
    /**
     * True only when the section is enabled and has at least one notice, so an enabled but empty
     * section stays hidden.
     */
    val showNotices: Boolean
        get() = noticeSection.enabled && notices.isNotEmpty()

    val showHotPosts: Boolean
        get() = hotPostSection.enabled && hotPosts.isNotEmpty()
}
