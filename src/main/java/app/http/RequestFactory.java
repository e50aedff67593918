/*
 * Hands out a new IHttpRequest per call and frees the factory's resources on release.
 */
package app.http;

import com.baidu.ar.ihttp.IHttpRequest;

public interface RequestFactory {

  /**
   * 创建新的请求体
   *
   * @return HttpRequest
   */
  IHttpRequest newRequest();

  /**
   * 释放资源
   */
  void release();
}
