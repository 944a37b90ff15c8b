/*
 * Converts one Java value into a native kernel argument, made of a type tag and a pointer to the
 * value's bytes. Scalars, vectors and matrices each get a new Memory buffer sized to their
 * contents, filled with 4-byte values at offsets 4 apart, except booleans, which take one byte. A
 * PGImage is passed as a sampler using its existing native handle. PGKernel.apply builds one of
 * these per list entry and hands the type and pointer to the native argument array.
 */
package com.syrerex.photograph.core;

import android.renderscript.Float2;
import android.renderscript.Float3;
import android.renderscript.Float4;
import android.renderscript.Matrix2f;
import android.renderscript.Matrix3f;
import android.renderscript.Matrix4f;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public class PGKernelArgument {
    /**
     * PhotoGraph tag that tells native code how to read the pointer.
     */
    public int type;
    /**
     * Points at Memory allocated in this constructor or, for a sampler, at the PGImage's own
     * native image.
     */
    public Pointer pointer;

    public PGKernelArgument(Object object) {
        // The checks run in this order and the first match wins; a boolean is stored as a single
        // byte, 1 for true and 0 for false.
        if (object instanceof Boolean) {
            Boolean b = (Boolean)object;
            Pointer p = new Memory(1);
            p.setByte(0, (byte)(b ? 1 : 0));
            this.type = PhotoGraph.PG_KERNEL_ARGUMENT_BOOL;
            this.pointer = p;
        }
        else if (object instanceof Integer) {
            Pointer p = new Memory( 4);
            // The cast unboxes the Integer, which is written as a 4-byte int.
            p.setInt(0, (int)object);
            this.type = PhotoGraph.PG_KERNEL_ARGUMENT_INT;
            this.pointer = p;
        }
        else if (object instanceof Float) {
            Pointer p = new Memory( 4);
            p.setFloat(0, (Float)object);
            this.type = PhotoGraph.PG_KERNEL_ARGUMENT_FLOAT;
            this.pointer = p;
        }
        else if (object instanceof Float2) {
            // Vector components are stored one after another, so a Float2 takes 8 bytes, a Float3
            // 12 and a Float4 16.
            Pointer p = new Memory(8);
            Float2 float2 = (Float2)object;
            p.setFloat(0, float2.x);
            p.setFloat(4, float2.y);
            this.type = PhotoGraph.PG_KERNEL_ARGUMENT_VEC2;
            this.pointer = p;
        }
        else if (object instanceof Float3) {
            Pointer p = new Memory(12);
            Float3 float3 = (Float3)object;
            p.setFloat(0, float3.x);
            p.setFloat(4, float3.y);
            p.setFloat(8, float3.z);
            this.type = PhotoGraph.PG_KERNEL_ARGUMENT_VEC3;
            this.pointer = p;
        }
        else if (object instanceof Float4) {
            Pointer p = new Memory(16);
            Float4 float4 = (Float4)object;
            p.setFloat(0, float4.x);
            p.setFloat(4, float4.y);
            p.setFloat(8, float4.z);
            p.setFloat(12, float4.w);
            this.type = PhotoGraph.PG_KERNEL_ARGUMENT_VEC4;
            this.pointer = p;
        }
        else if (object instanceof Matrix2f) {
            // Matrices copy their backing array in its stored order, element i at byte offset 4 *
            // i. A 2x2 matrix fills 4 floats (16 bytes), a 3x3 fills 9 (36 bytes) and a 4x4 fills
            // 16 (64 bytes).
            Pointer p = new Memory(16);
            Matrix2f mat2 = (Matrix2f)object;
            p.setFloat(0, mat2.getArray()[0]);
            p.setFloat(4, mat2.getArray()[1]);
            p.setFloat(8, mat2.getArray()[2]);
            p.setFloat(12, mat2.getArray()[3]);
            this.type = PhotoGraph.PG_KERNEL_ARGUMENT_MAT2;
            this.pointer = p;
        }
        else if (object instanceof Matrix3f) {
            Pointer p = new Memory(36);
            Matrix3f mat3 = (Matrix3f)object;
            p.setFloat(0, mat3.getArray()[0]);
            p.setFloat(4, mat3.getArray()[1]);
            p.setFloat(8, mat3.getArray()[2]);
            p.setFloat(12, mat3.getArray()[3]);
            p.setFloat(16, mat3.getArray()[4]);
            p.setFloat(20, mat3.getArray()[5]);
            p.setFloat(24, mat3.getArray()[6]);
            p.setFloat(28, mat3.getArray()[7]);
            p.setFloat(32, mat3.getArray()[8]);
            this.type = PhotoGraph.PG_KERNEL_ARGUMENT_MAT3;
            this.pointer = p;
        }
        else if (object instanceof Matrix4f) {
            // The same rule applies here: element 13, for example, lands at byte 52.
            Pointer p = new Memory(64);
            Matrix4f mat4 = (Matrix4f)object;
            p.setFloat(0, mat4.getArray()[0]);
            p.setFloat(4, mat4.getArray()[1]);
            p.setFloat(8, mat4.getArray()[2]);
            p.setFloat(12, mat4.getArray()[3]);
            p.setFloat(16, mat4.getArray()[4]);
            p.setFloat(20, mat4.getArray()[5]);
            p.setFloat(24, mat4.getArray()[6]);
            p.setFloat(28, mat4.getArray()[7]);
            p.setFloat(32, mat4.getArray()[8]);
            p.setFloat(36, mat4.getArray()[9]);
            p.setFloat(40, mat4.getArray()[10]);
            p.setFloat(44, mat4.getArray()[11]);
            p.setFloat(48, mat4.getArray()[12]);
            p.setFloat(52, mat4.getArray()[13]);
            p.setFloat(56, mat4.getArray()[14]);
            p.setFloat(60, mat4.getArray()[15]);
            this.type = PhotoGraph.PG_KERNEL_ARGUMENT_MAT4;
            this.pointer = p;
        }
        else if (object instanceof PGImage) {
            // No pixel data is copied; the kernel receives the same native image handle that this
            // PGImage wraps and destroys on finalize.
            PGImage image = (PGImage)object;
            this.type = PhotoGraph.PG_KERNEL_ARGUMENT_SAMPLER;
            this.pointer = image.wrapped;
        }
    }
}
