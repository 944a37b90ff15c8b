/*
 * Names the three kinds of remote image: background, overlay and object.
 */
package com.syrerex.features.picker_remote.data

enum class RemoteImageType
{
    BACKGROUND,
    OVERLAY,
    OBJECT
}
