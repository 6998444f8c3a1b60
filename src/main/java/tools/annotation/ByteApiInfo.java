package tools.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import tools.testng.ProtocolTypeEnum;

/**
 * 此注解用于在接口测试class中，标注测试方法，记录对应接口信息，具体包括接口名称、方法名称、接口路径、协议类型。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ByteApiInfo {

  /**
   * 定义接口所属的微服务名称。
   */
  String interName();

  /**
   * 接口方法名称。
   */
  String methodName() default "";

  /**
   * 接口路径，URL或者RPC服务路径。
   */
  String interPath() default "";

  /**
   * 定义调用接口的协议。
   */
  ProtocolTypeEnum protocolType();
}
