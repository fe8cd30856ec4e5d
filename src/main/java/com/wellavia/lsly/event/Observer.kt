package com.wellavia.lsly.event

/**
 * 说明:观察者
 */
interface Observer {
    /**
     * 通知事件

     * @param event  事件码
     * @param args   数据读取格式由调用和接收者约定
     */
    fun onEvent(event: Int, vararg args: Any?)

    /**
     * 设置监听事件码范围
     */
    fun listEvents(): IntArray?
}
