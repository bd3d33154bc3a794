/*
 * Makes the status bar transparent with dark icons for every subclass and sizes a status bar
 * placeholder view to match. onCreate switches the window to draw behind the status bar.
 * onPostCreate runs after onCreate, so a layout set in a subclass's onCreate is already in place.
 * It then sets the height of the v_status view to the measured status bar height. The status bar
 * helpers are protected so subclasses can reapply them with their own colour or icon style.
 */
package com.altavan;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsavik.sunflo.R;

import java.lang.reflect.Field;

/**
 * Base Activity: 所有 Activity 的父类
 */
public class BaseActivity extends AppCompatActivity {


    /**
     * 动态获取状态栏高度
     */
    protected int getStatusBarHeight() {
        // 方法1：通过测量 decorView 的可见区域来获取
        Rect rect = new Rect();
        // The top of the visible display frame is taken as the status bar height. A value of 0
        // means this source gave no usable inset, so the fallbacks below run.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        if (statusBarHeight > 0) {
            return statusBarHeight;
        }
        
        // 方法2：通过反射读取系统内部资源（备用方案）
        try {
            // Reads the framework's internal dimen class by reflection. Any failure, such as a
            // missing class or field, is swallowed and the public lookup below is tried.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The field holds a resource id, not a size; getDimensionPixelSize converts that id
            // into pixels for the current density.
            int dimenId = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(dimenId);
            if (statusBarHeight > 0) {
                return statusBarHeight;
            }
        } catch (Exception e) {
            // 忽略，继续尝试下一种方式
        }
        
        // 方法3：使用 resources 直接获取（备用方案）
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, hence the > 0 check before reading
        // it.
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            if (statusBarHeight > 0) {
                return statusBarHeight;
            }
        }
        
        // 兜底值：如果所有方法都失败，使用默认值（24dp 转换为像素）
        return (int) (24 * getResources().getDisplayMetrics().density);
    }

    /**
     * 设置状态栏图标颜色（深色/浅色）
     */
    protected void setLightStatusBar(boolean lightBackground) {
        View decorView = getWindow().getDecorView();
        // Starts from the current flags so that only the light-status-bar bit changes and the
        // other system UI flags survive.
        int flags = decorView.getSystemUiVisibility();
        if (lightBackground) {
            // 背景为浅色，状态栏文字/图标为深色
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            // 背景为深色，状态栏文字/图标为浅色
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * 设置状态栏透明并设置状态栏颜色
     * @param startColor 状态栏颜色
     */
    protected void setTranslucentStatusBar(int startColor) {
        // Any failure is printed and ignored, leaving the window in whatever state it reached.
        try {
            Window window = getWindow();
            
            // Android 15+ (API 35+) 的特殊处理
            if (Build.VERSION.SDK_INT >= 35) {
                // 边缘到边缘显示：强制不使用系统窗口适配
                window.setDecorFitsSystemWindows(false);

                // 内容根视图同样不适配系统窗口
                View decor = window.getDecorView();
                if (decor instanceof ViewGroup) {
                    ViewGroup decorViewGroup = (ViewGroup) decor;
                    if (decorViewGroup.getChildCount() > 0) {
                        View contentView = decorViewGroup.getChildAt(0);
                        if (contentView != null) {
                            contentView.setFitsSystemWindows(false);
                        }
                    }
                }
                // 清除半透明标志
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                
                // 设置系统UI标志 - 边缘到边缘
                View decorView = window.getDecorView();
                // These flags replace the existing system UI flags rather than merging with them.
                // This is why onCreate applies setLightStatusBar after this method.
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                decorView.setSystemUiVisibility(flags);
                
                // 添加标志并设置颜色
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(startColor);
                
                // 监听 insets 变化以处理底部区域的边距
                decorView.setOnApplyWindowInsetsListener((v, insets) -> {
                    int navigationBarHeight = insets.getSystemWindowInsetBottom();
                    if (navigationBarHeight > 0) {
                        // 为底部添加 padding
                        v.setPadding(0, 0, 0, navigationBarHeight);
                    }
                    return insets;
                });
            } else {
                // 旧版本的处理
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                
                View decorView = window.getDecorView();
                // LAYOUT_FULLSCREEN lets content extend under the status bar, so layouts rely on
                // the v_status placeholder to keep their content below it.
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                
                decorView.setSystemUiVisibility(flags);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(startColor);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 默认透明状态栏，浅色背景使用深色图标
        setTranslucentStatusBar(0x00FFFFFF);
        // Must follow setTranslucentStatusBar, which overwrites the system UI flags and would
        // clear a light-bar bit set earlier.
        setLightStatusBar(true);
    }
    
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 动态设置状态栏占位 view 的高度
        View statusBarPlaceholder = findViewById(R.id.v_status);
        if (statusBarPlaceholder != null) {
            ViewGroup.LayoutParams params = statusBarPlaceholder.getLayoutParams();
            int statusBarHeight = getStatusBarHeight();
            // The layout params are reassigned through setLayoutParams so the new height triggers
            // a layout pass.
            params.height = statusBarHeight;
            statusBarPlaceholder.setLayoutParams(params);
        }
    }
}
