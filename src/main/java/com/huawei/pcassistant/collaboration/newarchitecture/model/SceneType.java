package com.huawei.pcassistant.collaboration.newarchitecture.model;

/**
 * 切换场景
 */
public enum SceneType {
    /**
     * 普通场景
     */
    SCENE_NORMAL,

    /**
     * 主窗口旋转场景
     */
    SCENE_MAIN_WINDOW_ROTATE,

    /**
     * 任务方向变动场景
     */
    SCENE_TASK_ORIENTATION_UPDATE,

    /**
     * 应用从横屏跳转到竖屏场景
     */
    SCENE_APP_JUMP_FROM_LANDSCAPE_TO_PORTRAIT,

    /**
     * 忽略场景
     */
    SCENE_IGNORE
}
