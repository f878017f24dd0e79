package top.weldenix.eventbus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标注事件处理函数，后者需遵循以下约定：
 * <ul>
 * <li>1.只有1个参数，该参数类型被称为事件类型(eventType) </li>
 * </ul>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Subscribe {
    /**
     * 订阅方法执行的线程模式，默认值为{@link ThreadMode#IMMEDIATE}
     */
    String thread() default ThreadMode.IMMEDIATE;

    /**
     * 是否只订阅一次事件就被移除订阅
     */
    boolean once() default false;

    /**
     * 订阅粘性事件
     */
    boolean sticky() default false;
}
