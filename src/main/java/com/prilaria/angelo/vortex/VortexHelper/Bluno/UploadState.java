/*
 * The phases of UnoUploader's upload. Each reply is checked according to the current phase.
 */
package com.prilaria.angelo.vortex.VortexHelper.Bluno;

enum UploadState {
    UploadState_Null,
    UploadState_Knock,
    UploadState_DevInit,
    UploadState_Read,
    UploadState_DevSig,
    UploadState_Write,
    UploadState_Verify,
    UploadState_End
}
