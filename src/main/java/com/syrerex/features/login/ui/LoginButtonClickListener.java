/*
 * Starts Apple sign-in from the login screen. On click it puts the Apple button into its loading
 * state, builds a random 32-character ASCII nonce and its SHA-256 hex hash, and creates an
 * AppleSignInBottomSheet. The sheet's token, failure and dismiss callbacks each get a helper bound
 * to the same activity, and the sheet is opened only once the activity is resumed. Any exception,
 * including checked ones from MessageDigest, leaves onClick unchanged through sneakyThrow.
 */
package com.syrerex.features.login.ui;

import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;

import com.syrerex.editorphotoscamera.R;
import com.syrerex.shared.ui.PhotoRoomButton;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import kotlin.text.Charsets;

public final class LoginButtonClickListener implements View.OnClickListener {
    public final LoginActivity loginActivity;

    public LoginButtonClickListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        try {
            LoginActivity activity = this.loginActivity;
            ((PhotoRoomButton) activity.findViewById(R.id.login_with_apple)).setLoading(true);
            // Random 32-character ASCII nonce
            SecureRandom random = new SecureRandom();
            // Bytes of 0x80 and above are malformed in US-ASCII, and IGNORE drops them, so only
            // bytes 0 to 127 become characters.
            CharsetDecoder decoder = StandardCharsets.US_ASCII.newDecoder();
            decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
            decoder.onMalformedInput(CodingErrorAction.IGNORE);
            byte[] randomBytes = new byte[32];
            ByteBuffer byteBuffer = ByteBuffer.wrap(randomBytes);
            CharBuffer charBuffer = CharBuffer.allocate(32);
            // Each pass refills all 32 bytes and decodes only the ASCII ones, so it repeats until
            // 32 characters exist; for example, 17 on the first pass leaves 15 to fill, and
            // decoding stops once the char buffer is full.
            while (charBuffer.hasRemaining()) {
                random.nextBytes(randomBytes);
                ((Buffer) byteBuffer).rewind();
                // Reset readies the decoder for a new decode run after the previous one.
                decoder.reset();
                decoder.decode(byteBuffer, charBuffer, false);
            }
            ((Buffer) charBuffer).flip();
            String nonce = charBuffer.toString();
            // SHA-256 of the nonce as a hex string
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            byte[] bytes = nonce.getBytes(Charsets.UTF_8);
            byte[] digest = instance.digest(bytes);
            StringBuilder builder = new StringBuilder();
            int length = digest.length;
            int i = 0;
            while (i < length) {
                byte b = digest[i];
                i++;
                // Formatting a Byte with %x treats it as unsigned, so -1 becomes "ff"; each of the
                // 32 digest bytes gives two digits, 64 characters in all.
                String hexByte = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
                builder.append(hexByte);
            }
            String hash = builder.toString();
            AppleTokenHandler onUserSigned = new AppleTokenHandler(activity);
            AppleSignInBottomSheet dialog = new AppleSignInBottomSheet();
            // The sheet's callbacks are Kotlin properties, set through their setters.
            dialog.setOnTokenCallback(onUserSigned);
            dialog.setOnFailed(new AppleTokenClearAction(activity));
            dialog.setOnDismissed(new AppleButtonResetAction(activity));
            // launchWhenResumed waits until the activity is resumed before showing the sheet.
            LifecycleOwnerKt.getLifecycleScope(activity).launchWhenResumed(new OpenAppleSignInSheetAction(dialog, activity));
        } catch (Throwable thrown) {
            // sneakyThrow itself throws; the throw here only tells the compiler this path ends.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable passes through unchanged
        // without a checked declaration.
        throw (T) thrown;
    }
}
