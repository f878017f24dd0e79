package top.weldenix.eventbus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该注解表示其标注类型中可能存在事件订阅方法，
 * 前提是该标注类型必须是可实例化的类
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EventListener {
    /**
     * 终止向上查找订阅方法的类
     */
    Class<?> stopClass() default Object.class;
}
