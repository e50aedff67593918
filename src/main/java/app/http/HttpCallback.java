/*
 * Receives the outcome of one HTTP request: onResponse on success, or onError carrying the
 * HttpException on failure.
 */
package app.http;

import com.baidu.ar.ihttp.HttpException;
import com.baidu.ar.ihttp.IHttpResponse;

public interface HttpCallback {

  /** 请求成功的回调 */
  void onResponse(IHttpResponse httpResponse);

  /**
   * 网络请求失败的回调
   *
   * @param e {@link HttpException}
   */
  void onError(HttpException e);

}
