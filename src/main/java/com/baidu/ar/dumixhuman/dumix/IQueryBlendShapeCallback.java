/*
 * Callback that receives one BlendShapeResponse, holding either frames or an error.
 */
package com.baidu.ar.dumixhuman.dumix;

import com.baidu.ar.digitalman.bean.BlendShapeResponse;

public interface IQueryBlendShapeCallback {
    void onBlendShapeResponse(BlendShapeResponse response);
}
