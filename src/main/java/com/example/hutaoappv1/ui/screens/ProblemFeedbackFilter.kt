/*
 * Offers the feedback filter choices, each a label plus nullable status code.
 */
package com.example.hutaoappv1.ui.screens

enum class ProblemFeedbackFilter(val label: String, val status: Int?) {
    /**
     * This is the only choice whose status is null.
     */
    All("全部", null),
    Active("进行中", 0),
    Finished("已完成", 1),
    Closed("已关闭", 2),
}
