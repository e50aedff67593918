/*
 * Shared string constants for the widget address, the audio type tags and the request action
 * names. It also holds the DumixState integer codes that report progress and errors.
 */
package com.baidu.ar.dumixhuman.dumix;

public class DumixConstance {

    /**
     * 数字人widget地址
     */
    public static final String WIDGET_URL = "https://digitalhuman.example/cloud/mobile/widget";

    /**
     * 播放的Text，对应的aispeech合成音频类型为QUERY
     */
    public static final String AUDIO_TYPE_QUERY = "QUERY";

    /**
     * 播放的Text，对应的aispeech合成音频类型为REPLY
     */
    public static final String AUDIO_TYPE_REPLY = "REPLY";

    /**
     * 请求云端数据，请求参数带有识别回来的query
     */
    public static final String ACTION_TEXT_QUERY = "TEXT_QUERY";

    /**
     * 播放的text，请求参数需带有完整的texts文本和audioid
     */
    public static final String ACTION_TEXT_RENDER = "TEXT_RENDER";

    /**
     * 机器人请求
     */
    public static final String ACTION_TEXT_ROBOT_QUERY = "TEXT_ROBOT_QUERY";

    /**
     * The codes run from 0 to 7 with no gaps or repeats, so a switch over them can treat any other
     * value as unknown.
     */
    public interface DumixState {

        /**
         * download数据和加载基础模型并完成绑定，可以播放欢迎语句
         */
        int LOAD_CASE_COMPLETED = 0;
        /**
         * 追加log日志
         */
        int APPEND_LOG = 1;
        /**
         * 请求成功
         */
        int REQUEST_SUCCESS = 2;
        /**
         * 请求失败
         */
        int REQUEST_FAIL = 3;

        int START_PLAY_RADIO = 4;

        int RADIO_PLAY_COMPLETED = 5;
        /**
         * 建立socket连接
         */
        int SOCKET_CONNECT = 6;

        /**
         * socket连接失败
         */
        int SOCKET_FAIL = 7;
    }
}
