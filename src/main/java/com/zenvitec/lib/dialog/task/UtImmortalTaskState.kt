/*
 * Task lifecycle states; finished is true only for COMPLETED and ERROR.
 */
package com.zenvitec.lib.dialog.task

enum class UtImmortalTaskState(val finished: Boolean) {
    //** 初期状態 */
    INITIAL(false),
    //** 実行中 */
    RUNNING(false),
    COMPLETED(true),       //  成功
    ERROR(true)            //  失敗
}
