/*
 * Looks up a native kernel by symbol name and runs it. apply packs the Java values into a native
 * argument array, creates a kernel image over the given extent, then frees the array.
 */
package com.syrerex.photograph.core;

import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.util.List;

public class PGKernel {
    /**
     * The native library is loaded once, when this class is initialized.
     */
    static NativeLibrary photograph = NativeLibrary.getInstance("photograph");

    Pointer wrapped;

    public PGKernel(String symbol) {
        // The symbol names a global variable that holds the kernel pointer, so the pointer is read
        // from that variable's address.
        wrapped = photograph.getGlobalVariableAddress(symbol).getPointer(0);
    }

    public PGImage apply(PGRect extent, List<?> arguments) {
        int    count = arguments.size();
        Pointer pointer = PhotoGraph.pg_kernel_arguments_create(count);

        // Each argument goes into the slot matching its list index, so list order must match the
        // kernel's parameter order.
        for(int i = 0; i < count; i++) {
            PGKernelArgument builtArgument = new PGKernelArgument(arguments.get(i));
            PhotoGraph.pg_kernel_arguments_set(pointer, i, builtArgument.type, builtArgument.pointer);
        }

        PGImage result = new PGImage(PhotoGraph.pg_image_kernel_create(extent.wrapped, wrapped, pointer, count));
        // The argument array is destroyed only after the image has been created from it.
        PhotoGraph.pg_kernel_arguments_destroy(pointer);

        return result;
    }
}
