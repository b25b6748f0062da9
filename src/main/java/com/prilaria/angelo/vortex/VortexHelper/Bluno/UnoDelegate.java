/*
 * The callback UnoUploader uses to report the upload's progress fraction and its completion.
 */
package com.prilaria.angelo.vortex.VortexHelper.Bluno;

public interface UnoDelegate {
    void complete(Object object);

    void progress(float f);
}
