/*
 * Draws a template's concepts, or a canvas drawing supplied by a callback, into an OpenGL ES view,
 * optionally over a checkered background. onSurfaceCreated compiles the shader programs and checks
 * whether the default framebuffer is sRGB-encoded; if it is not, every pass draws into an
 * offscreen framebuffer that is converted to sRGB on the way to the screen. onSurfaceChanged sizes
 * the viewport and that framebuffer, and onDrawFrame then composites each layer through
 * drawTexture and setBlendMode. Rendered concept textures are cached per concept between frames
 * and dropped on the GL thread only after requestRelease has flagged them. Callback drawing goes
 * through a Surface backed by an external OES texture, which is redrawn when requestRedraw marks
 * it dirty and updated when a new frame arrives.
 */
package app.render.egl

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.opengl.EGLConfig
import android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES
import android.opengl.GLES20.*
import android.opengl.GLES30.GL_FRAMEBUFFER_ATTACHMENT_COLOR_ENCODING
import android.opengl.GLES30.GL_SRGB
import android.util.Size
import android.view.Surface
import app.render.egl.texture.ExternalOesTexture
import app.render.egl.texture.FramebufferObject
import app.render.egl.texture.GlCapabilities
import app.render.egl.texture.GlTexture
import app.render.egl.texture.RenderTextureView
import app.render.egl.texture.RenderTextureView.Renderer
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.Template
import com.syrerex.photograph.core.PGContext
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer

/**
 * When useCheckeredPattern is true, a checkered background pass runs at the start of every frame.
 */
class TemplateRenderer(private val useCheckeredPattern: Boolean) : Renderer {

    // View
    private var listener: WeakReference<RenderTextureView>? = null

    // Template
    var template: Template? = null
        private set
    /**
     * When non-null, onDrawFrame shows this canvas drawing instead of the template's concepts.
     */
    private var drawCallback: ((Canvas) -> Unit)? = null

    // Progress
    private var progressListener: ((progress: Float) -> Unit)? = null

    // Render
    private var checkerProgram: Int? = null
    /**
     * Location of the checker shader's aspectRatio uniform, set in onSurfaceCreated.
     */
    private var aspectRatioLocation: Int? = null
    /**
     * Non-null only when the default framebuffer is not sRGB-encoded. In that case every pass
     * draws into it, and onDrawFrame ends by copying it to the screen.
     */
    private var framebuffer: FramebufferObject? = null
    private var externalTexture: ExternalOesTexture? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    /**
     * Frames the SurfaceTexture has announced but not yet latched. onFrameAvailable increments it,
     * and each drawn callback frame decrements it by one updateTexImage.
     */
    private var pendingFrames: Int = 0
    /**
     * Set when the canvas content must be drawn again into the surface, either by requestRedraw or
     * when a new surface is created.
     */
    private var surfaceDirty: Boolean = false
    /**
     * Set by requestRelease; releaseCachedImages acts only while it is set and resets it.
     */
    private var released = false

    /**
     * Name of the thread that ran onSurfaceCreated. requestRelease compares against it to decide
     * whether it may touch GL objects directly.
     */
    private var glThreadName: String? = null
    /**
     * Size in pixels of the template canvas. Concept coordinates are divided by it to reach clip
     * space, and the external texture and surface buffer are created at this size.
     */
    var textureSize = Size(0, 0)
    var viewportSize = Size(0, 0)
        private set
    /**
     * Applied to every vertex drawTexture emits. onSurfaceCreated mirrors it vertically when an
     * offscreen framebuffer is used.
     */
    val transformMatrix = Matrix()
    /**
     * Holds one program per texture target, so drawTexture gets the sampler type that matches the
     * texture. The framebuffer copy program is stored under the GL_FRAMEBUFFER key.
     */
    private val programByTarget = mutableMapOf<Int, Int>()
    /**
     * This map and the two below are keyed by program id and hold locations looked up after
     * linking. A missing entry makes the draw that needs it return early.
     */
    private val textureUniforms = mutableMapOf<Int, Int>()
    private val vertexAttribs = mutableMapOf<Int, Int>()
    private val texCoordAttribs = mutableMapOf<Int, Int>()

    private val pgContext = PGContext()
    /**
     * Keeps the texture each concept was last drawn with, so a concept is not rendered again
     * through PGContext every frame.
     */
    private val imageCache = mutableMapOf<Concept, TextureHolder>()
    /**
     * Full-screen quad in clip space, ordered bottom-left, bottom-right, top-left, top-right for a
     * triangle strip.
     */
    private val quadVertices = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)


    override fun onSurfaceCreated(config: EGLConfig) {
        glThreadName = Thread.currentThread().name

        glEnable(GL_BLEND)
        // Blending treats colors as premultiplied: the source is added as is and the destination
        // is scaled by one minus source alpha.
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA)
        glDisable(GL_DEPTH_TEST)

        val vertexShader = glCreateShader(GL_VERTEX_SHADER)
        // Shared by every program: it passes clip-space positions through unchanged and hands the
        // texture coordinate to the fragment shader.
        glShaderSource(
            vertexShader, """

            attribute vec4 vertexCoordinates;
            attribute vec4 textureCoordinates;

            varying vec2 uv;

            void main() {
                gl_Position = vertexCoordinates;
                uv = textureCoordinates.xy;
            }
        """.trimIndent()
        )
        glCompileShader(vertexShader)

        val fragmentShader = glCreateShader(GL_FRAGMENT_SHADER)
        // Plain sampler for GL_TEXTURE_2D textures, drawn without any color conversion.
        glShaderSource(
            fragmentShader, """

            varying highp vec2 uv;

            uniform sampler2D texture;

            void main() {
                 gl_FragColor = texture2D(texture, uv);
            }
        """.trimIndent()
        )
        glCompileShader(fragmentShader)

        val fragmentCheckerShader = glCreateShader(GL_FRAGMENT_SHADER)
        // With aspectRatio equal to width over height, the row index is scaled so squares stay
        // square. On a 1000x500 viewport the ratio is 2, so x gives 20 columns of 50 pixels and y
        // gives 10 rows of 50 pixels. The parity of column plus row picks the color.
        glShaderSource(
            fragmentCheckerShader, """

            precision mediump float;

            varying highp vec2 uv;

            uniform float aspectRatio;

            const int square_count = 20;
            const vec4 color0 = vec4(0.965, 0.965, 0.965, 1);
            const vec4 color1 = vec4(0.708, 0.694, 0.855, 1);

            void main() {
                float i = mod(floor(float(square_count) * uv.x)  + floor(float(square_count) * uv.y / aspectRatio), 2.0);
                gl_FragColor = i == 0.0 ? color0 : color1;
            }
        """.trimIndent()
        )
        glCompileShader(fragmentCheckerShader)

        val externalToLinearFragmentShader = glCreateShader(GL_FRAGMENT_SHADER)
        // Samples an external OES texture and converts its sRGB color to linear. Color is divided
        // by alpha before the curve and multiplied back afterwards, so premultiplied input stays
        // premultiplied. Fully transparent pixels return zero instead of dividing by zero.
        glShaderSource(
            externalToLinearFragmentShader, """

            #extension GL_OES_EGL_image_external : require

            precision mediump float;

            varying highp vec2 uv;

            uniform samplerExternalOES texture;


            vec3 srgb_to_linear(vec3 color)
            {
                vec3 a = color / 12.92;
                vec3 b = pow((color + 0.055) / 1.055, vec3(2.4));
                vec3 c = step(vec3(0.04045), color);
                return mix(a, b, c);
            }

            vec3 linear_to_srgb(vec3 color)
            {
                vec3 a = 12.92 * color;
                vec3 b = 1.055 * pow(color, vec3(1.0 / 2.4)) - 0.055;
                vec3 c = step(vec3(0.0031308), color);
                return mix(a, b, c);
            }

            vec4 srgb_to_linear(vec4 color)
            {
                if (color.a == 0.0) return vec4(0);
                return color.a * vec4(srgb_to_linear(color.rgb / color.a), 1);
            }

            vec4 linear_to_srgb(vec4 color)
            {
                if (color.a == 0.0) return vec4(0);
                return color.a * vec4(linear_to_srgb(color.rgb / color.a), 1);
            }


            void main() {
                vec4 color = texture2D(texture, uv);
                gl_FragColor = srgb_to_linear(color);
            }
        """.trimIndent()
        )
        glCompileShader(externalToLinearFragmentShader)

        // The vertex shader is attached to every program and is deleted only at the end of this
        // method.
        val program = glCreateProgram().also {
            glAttachShader(it, vertexShader)
            glAttachShader(it, fragmentShader)
            glLinkProgram(it)
        }
        programByTarget[GL_TEXTURE_2D] = program
        checkerProgram = glCreateProgram().also { checkerProgram ->
            glAttachShader(checkerProgram, vertexShader)
            glAttachShader(checkerProgram, fragmentCheckerShader)
            glLinkProgram(checkerProgram)
        }
        programByTarget[GL_TEXTURE_EXTERNAL_OES] =
            glCreateProgram().also { linearEXTProgram ->
                glAttachShader(linearEXTProgram, vertexShader)
                glAttachShader(linearEXTProgram, externalToLinearFragmentShader)
                glLinkProgram(linearEXTProgram)
            }

        // Locations are stored by program id, so drawTexture and onDrawFrame can fetch them from
        // the program alone.
        vertexAttribs[program] = glGetAttribLocation(program, "vertexCoordinates")
        texCoordAttribs[program] = glGetAttribLocation(program, "textureCoordinates")
        textureUniforms[program] = glGetUniformLocation(program, "texture")

        vertexAttribs[programByTarget.getValue(GL_TEXTURE_EXTERNAL_OES)] =
            glGetAttribLocation(
                programByTarget.getValue(GL_TEXTURE_EXTERNAL_OES),
                "vertexCoordinates"
            )
        texCoordAttribs[programByTarget.getValue(GL_TEXTURE_EXTERNAL_OES)] =
            glGetAttribLocation(
                programByTarget.getValue(GL_TEXTURE_EXTERNAL_OES),
                "textureCoordinates"
            )
        textureUniforms[programByTarget.getValue(GL_TEXTURE_EXTERNAL_OES)] =
            glGetUniformLocation(
                programByTarget.getValue(GL_TEXTURE_EXTERNAL_OES),
                "texture"
            )

        vertexAttribs[checkerProgram!!] = glGetAttribLocation(checkerProgram!!, "vertexCoordinates")
        texCoordAttribs[checkerProgram!!] =
            glGetAttribLocation(checkerProgram!!, "textureCoordinates")
        // The checker program samples no texture, so it gets no texture uniform entry, only
        // aspectRatio.
        aspectRatioLocation = glGetUniformLocation(checkerProgram!!, "aspectRatio")

        // Reads the color encoding of the back buffer of the default framebuffer that is bound
        // while the surface is created.
        val bufferedValues = IntBuffer.allocate(1)
        glGetFramebufferAttachmentParameteriv(
            GL_FRAMEBUFFER,
            GL_BACK,
            GL_FRAMEBUFFER_ATTACHMENT_COLOR_ENCODING,
            bufferedValues
        )
        // Without an sRGB-encoded default framebuffer, render offscreen
        // and convert to sRGB when copying to the screen.
        if (bufferedValues.get(0) != GL_SRGB) {
            // Created here, but it receives storage only in onSurfaceChanged, which initializes it
            // at the viewport size.
            framebuffer = FramebufferObject()

            val fragmentShader = glCreateShader(GL_FRAGMENT_SHADER)
            // Reverse of the external shader: it turns linear premultiplied color into sRGB for
            // the final copy to the screen.
            glShaderSource(
                fragmentShader, """

                precision mediump float;

                varying highp vec2 uv;

                uniform sampler2D texture;


                vec3 srgb_to_linear(vec3 color)
                {
                    vec3 a = color / 12.92;
                    vec3 b = pow((color + 0.055) / 1.055, vec3(2.4));
                    vec3 c = step(vec3(0.04045), color);
                    return mix(a, b, c);
                }

                vec3 linear_to_srgb(vec3 color)
                {
                    vec3 a = 12.92 * color;
                    vec3 b = 1.055 * pow(color, vec3(1.0 / 2.4)) - 0.055;
                    vec3 c = step(vec3(0.0031308), color);
                    return mix(a, b, c);
                }

                vec4 srgb_to_linear(vec4 color)
                {
                    if (color.a == 0.0) return vec4(0);
                    return color.a * vec4(srgb_to_linear(color.rgb / color.a), 1);
                }

                vec4 linear_to_srgb(vec4 color)
                {
                    if (color.a == 0.0) return vec4(0);
                    return color.a * vec4(linear_to_srgb(color.rgb / color.a), 1);
                }


                void main() {
                    vec4 color = texture2D(texture, uv);
                    gl_FragColor = linear_to_srgb(color);
                }
            """.trimIndent()
            )
            glCompileShader(fragmentShader)
            programByTarget[GL_FRAMEBUFFER] = glCreateProgram().also {
                glAttachShader(it, vertexShader)
                glAttachShader(it, fragmentShader)
                glLinkProgram(it)
            }

            vertexAttribs[programByTarget.getValue(GL_FRAMEBUFFER)] =
                glGetAttribLocation(
                    programByTarget.getValue(GL_FRAMEBUFFER),
                    "vertexCoordinates"
                )
            texCoordAttribs[programByTarget.getValue(GL_FRAMEBUFFER)] =
                glGetAttribLocation(
                    programByTarget.getValue(GL_FRAMEBUFFER),
                    "textureCoordinates"
                )
            textureUniforms[programByTarget.getValue(GL_FRAMEBUFFER)] =
                glGetUniformLocation(
                    programByTarget.getValue(GL_FRAMEBUFFER),
                    "texture"
                )

            // Deletes this block's own shader, which shadows the outer fragmentShader; the outer
            // one is deleted with the others below.
            glDeleteShader(fragmentShader)

            // Offscreen content is stored upside down: drawTexture mirrors every vertex in y, and
            // the copy pass in onDrawFrame samples with v = 1 at the bottom, which mirrors it
            // back.
            transformMatrix.preScale(1f, -1f)
        }

        // Shaders can be deleted after linking, because the linked programs keep the compiled
        // code.
        glDeleteShader(vertexShader)
        glDeleteShader(fragmentShader)
        glDeleteShader(fragmentCheckerShader)
        glDeleteShader(externalToLinearFragmentShader)
    }

    override fun onDrawFrame() {
        // The frame is rendered in up to three parts:
        // - (Optional) a checkered pattern.
        // - A custom drawing operation to a canvas, when a draw callback is set.
        // - Otherwise, the concepts of the template, rendered through PGContext.
        // With an offscreen framebuffer, the result is then copied to the screen.

        glClearColor(0f, 0f, 0f, 0f)
        // Clears the framebuffer bound on entry; after an earlier frame's copy pass, that is
        // framebuffer 0.
        glClear(GL_COLOR_BUFFER_BIT)
        // The offscreen target is also cleared to transparent black, so layers from the previous
        // frame do not show through.
        framebuffer?.let {
            glBindFramebuffer(GL_FRAMEBUFFER, it.getId())
            glClearColor(0f, 0f, 0f, 0f)
            glClear(GL_COLOR_BUFFER_BIT)
        }

        // Render the checkered pattern
        if (useCheckeredPattern) {
            // Any missing location skips the pattern instead of failing the frame.
            checkerProgram?.let { program ->
                val vertexAttrib = vertexAttribs[program] ?: return@let
                val texCoordAttrib = texCoordAttribs[program] ?: return@let
                aspectRatioLocation?.let { aspectRatioLocation ->
                    framebuffer?.let {
                        glBindFramebuffer(GL_FRAMEBUFFER, it.getId())
                    }

                    setBlendMode("CISourceOverCompositing")
                    glViewport(0, 0, viewportSize.width, viewportSize.height)
                    glUseProgram(program)
                    glUniform1f(
                        aspectRatioLocation,
                        viewportSize.width.toFloat() / viewportSize.height
                    )

                    // glVertexAttribPointer reads client memory, so a direct buffer in native byte
                    // order is used. Its position is reset to 0 after put so GL reads from the
                    // first element.
                    val vertexCoordinatesBuffer =
                        ByteBuffer.allocateDirect(quadVertices.size * Float.SIZE_BYTES)
                            .order(ByteOrder.nativeOrder())
                            .asFloatBuffer()
                            .put(quadVertices)
                    vertexCoordinatesBuffer.position(0)
                    glVertexAttribPointer(
                        vertexAttrib,
                        2,
                        GL_FLOAT,
                        false,
                        0,
                        vertexCoordinatesBuffer
                    )
                    glEnableVertexAttribArray(vertexAttrib)

                    // These coordinates only feed the checker's uv, and the pattern depends only
                    // on uv and the aspect ratio.
                    val texCoordsTexture = floatArrayOf(
                        0f, 1f,
                        1f, 1f,
                        0f, 0f,
                        1f, 0f
                    )
                    val textureCoordinatesBuffer =
                        ByteBuffer.allocateDirect(texCoordsTexture.size * Float.SIZE_BYTES)
                            .order(ByteOrder.nativeOrder())
                            .asFloatBuffer()
                            .put(texCoordsTexture)
                    textureCoordinatesBuffer.position(0)

                    glVertexAttribPointer(
                        texCoordAttrib,
                        2,
                        GL_FLOAT,
                        false,
                        0,
                        textureCoordinatesBuffer
                    )
                    glEnableVertexAttribArray(texCoordAttrib)

                    // Four vertices drawn as a strip form two triangles that cover the quad.
                    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
                    glFlush()
                }
            }
        }

        if (drawCallback != null) {
            // The external texture, SurfaceTexture and Surface are created lazily at textureSize.
            // This happens on the first callback frame and again after releaseSurface dropped
            // them, on a surface change or a frame without a callback.
            if (externalTexture == null) {
                val texture = ExternalOesTexture()
                externalTexture = texture
                texture.initialize(textureSize.width, textureSize.height)
                surfaceTexture = SurfaceTexture(texture.getId(), false).apply {
                    setDefaultBufferSize(textureSize.width, textureSize.height)
                    setOnFrameAvailableListener(::onFrameAvailable)
                }
                surface = Surface(surfaceTexture!!)
                // A new surface has no content yet, so the canvas is drawn into it during this
                // frame.
                surfaceDirty = true
            }
            if (surfaceDirty) {
                // Redraw the canvas content into the surface
                surface?.let {
                    // If lockHardwareCanvas yields null, nothing is drawn, but the dirty flag is
                    // still cleared below.
                    it.lockHardwareCanvas()?.let { canvas ->
                        drawCallback?.invoke(canvas)
                        // Posting queues a buffer to the SurfaceTexture, whose listener then calls
                        // onFrameAvailable.
                        it.unlockCanvasAndPost(canvas)
                    }
                }

                surfaceDirty = false
            }

            // Update the EXT object

            externalTexture?.let { externalTexture ->
                surfaceTexture?.let { surfaceTexture ->
                    if (pendingFrames > 0) {
                        surfaceTexture.updateTexImage()
                        pendingFrames--
                    }

                    setBlendMode("CISourceOverCompositing")
                    // Drawn over the whole viewport with flip false, the opposite of the
                    // framebuffer-rendered concept textures below.
                    drawTexture(externalTexture, quadVertices, false)
                }
            }
        } else {
            // Does work only when requestRelease has flagged the cache. The external surface is
            // dropped because no draw callback is set.
            releaseCachedImages()
            releaseSurface()

            // Concepts are drawn in reverse list order, so the first concept in the template ends
            // up on top.
            template?.let { template ->
                val concepts = template.concepts.toList()
                    .reversed()
                // Progress is reported before each concept: with 4 concepts the listener sees 0,
                // 0.25, 0.5 and 0.75, then 1 after the loop.
                concepts.forEachIndexed { idx, concept ->
                    progressListener?.invoke(idx.toFloat() / concepts.size)

                    // One holder is created per concept and kept until releaseCachedImages clears
                    // the cache.
                    val cacheHolder = imageCache.getOrPut(concept) {
                        concept.addPreviewListener()
                    }
                    // A cached texture is taken out of the holder and put back after drawing. The
                    // concept is rendered anew only when the holder has none.
                    val texture = cacheHolder.take()
                        ?: concept.render()?.let { image ->
                            val imageWidth =
                                minOf(image.extent().width().toInt(), GlCapabilities.maxTextureSize)
                            // Each side is clamped to the GL maximum texture size. For example, a
                            // 9000-pixel-wide image with a limit of 8192 renders into an
                            // 8192-pixel-wide target.
                            val imageHeight =
                                minOf(image.extent().height().toInt(), GlCapabilities.maxTextureSize)
                            val framebuffer = FramebufferObject().also {
                                it.initialize(imageWidth, imageHeight)
                                // The new framebuffer is bound and the viewport set to image size
                                // before pgContext.render, which draws into the current target.
                                glBindFramebuffer(GL_FRAMEBUFFER, it.getId())
                                glViewport(0, 0, imageWidth, imageHeight)

                                pgContext.render(image)
                            }
                            // The framebuffer's texture is kept as the concept texture, while the
                            // framebuffer object itself is deleted.
                            framebuffer.texture.apply {
                                framebuffer.delete()
                            }
                        }
                    // A concept with neither a cached texture nor a rendered image is skipped.
                    texture ?: return@forEachIndexed

                    // The concept's filter name selects multiply, screen or source-over blending.
                    setBlendMode(concept.filterName)

                    val outCoords = let {
                        val w = textureSize.width.toFloat()
                        val h = textureSize.height.toFloat()
                        // Without an image extent, the empty rectangle puts all four corners at
                        // the transform's image of the origin.
                        val inCoords = concept.imageExtent ?: RectF()
                        // Corner order is bottom-left, bottom-right, top-left, top-right, matching
                        // the strip order of the texture coordinates in drawTexture.
                        val coords = floatArrayOf(
                            inCoords.left, inCoords.bottom,
                            inCoords.right, inCoords.bottom,
                            inCoords.left, inCoords.top,
                            inCoords.right, inCoords.top
                        )

                        // The concept's transform maps the extent corners into template pixels.
                        Matrix().let { matrix ->
                            matrix.set(concept.transform)
                            matrix.mapPoints(coords)
                        }

                        // Map from texture pixels to normalized device coordinates
                        val ndcCoords = FloatArray(coords.size)
                        // x goes from 0..w to -1..1, and y is flipped because pixel y grows
                        // downward. With a 1000x500 texture size, the point (250, 125) becomes
                        // (-0.5, 0.5).
                        ndcCoords[0] = -1f + coords[0] * 2f / w
                        ndcCoords[1] = 1f - coords[1] * 2f / h
                        ndcCoords[2] = -1f + coords[2] * 2f / w
                        ndcCoords[3] = 1f - coords[3] * 2f / h
                        ndcCoords[4] = -1f + coords[4] * 2f / w
                        ndcCoords[5] = 1f - coords[5] * 2f / h
                        ndcCoords[6] = -1f + coords[6] * 2f / w
                        ndcCoords[7] = 1f - coords[7] * 2f / h
                        ndcCoords
                    }
                    // flip is true for concept textures, which were produced by rendering into a
                    // framebuffer.
                    drawTexture(texture, outCoords, true)
                    // Returns the texture to the holder so the next frame can reuse it.
                    cacheHolder.setTexture(texture)
                }

                progressListener?.invoke(1f)
                // Cleared so that later frames redraw without reporting progress.
                progressListener = null
            }
        }

        // Final pass, run only with an offscreen target: it draws that target's texture to the
        // default framebuffer through the linear-to-sRGB program. A missing program or location
        // returns from onDrawFrame, and nothing reaches the screen.
        framebuffer?.let {
            val program = programByTarget[GL_FRAMEBUFFER] ?: return
            val textureUniform = textureUniforms[program] ?: return
            val vertexAttrib = vertexAttribs[program] ?: return
            val texCoordAttrib = texCoordAttribs[program] ?: return

            val vertexCoordinatesBuffer = ByteBuffer.allocateDirect(quadVertices.size * Float.SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(quadVertices)
            vertexCoordinatesBuffer.position(0)

            glBindFramebuffer(GL_FRAMEBUFFER, 0)
            glViewport(0, 0, viewportSize.width, viewportSize.height)
            glUseProgram(program)
            setBlendMode("CISourceOverCompositing")

            glActiveTexture(GL_TEXTURE0)
            glBindTexture(it.texture.getTarget(), it.texture.getId())
            glUniform1i(textureUniform, 0)

            glVertexAttribPointer(
                vertexAttrib,
                2,
                GL_FLOAT,
                false,
                0,
                vertexCoordinatesBuffer
            )
            glEnableVertexAttribArray(vertexAttrib)

            // v is 1 at the bottom vertices and 0 at the top, which undoes the y mirror
            // transformMatrix applied while drawing offscreen.
            val texCoordsTexture = floatArrayOf(
                0f, 1f,
                1f, 1f,
                0f, 0f,
                1f, 0f
            )
            val textureCoordinatesBuffer =
                ByteBuffer.allocateDirect(texCoordsTexture.size * Float.SIZE_BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                    .put(texCoordsTexture)
            textureCoordinatesBuffer.position(0)

            glVertexAttribPointer(
                texCoordAttrib,
                2,
                GL_FLOAT,
                false,
                0,
                textureCoordinatesBuffer
            )
            glEnableVertexAttribArray(texCoordAttrib)

            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
            glFlush()
        }
    }

    override fun onSurfaceChanged(width: Int, height: Int) {
        // Dropped so the next callback frame recreates the external surface.
        releaseSurface()

        viewportSize = Size(width, height)

        // Resizes the offscreen target to match the new viewport.
        framebuffer?.initialize(width, height)
    }

    /**
     * Marks cached textures for release. On the GL thread they are released at once. From any
     * other thread the flag stays set, and the next onDrawFrame without a draw callback releases
     * them.
     */
    fun requestRelease() {
        released = true

        // The cached textures can only be released on the GL thread
        if (Thread.currentThread().name == glThreadName) {
            releaseCachedImages()
        }
    }

    /**
     * Marks the canvas content stale so the next callback frame draws it again, and asks the view
     * for a render pass.
     */
    fun requestRedraw() {
        surfaceDirty = true
        listener?.get()?.requestRender()
    }

    /**
     * Clears the source and mask images of the old template's concepts, then flags the texture
     * cache for release so the old concepts' textures are not reused.
     */
    fun setTemplate(value: Template?) {
        template?.concepts?.forEach { concept ->
            concept.clearSourceImage(null)
            concept.clearMaskImage(null)
        }

        requestRelease()

        template = value
    }

    fun setListener(value: WeakReference<RenderTextureView>?) {
        listener = value
    }

    fun setProgressListener(value: ((progress: Float) -> Unit)?) {
        progressListener = value
    }

    fun setDrawCallback(value: ((canvas: Canvas) -> Unit)?) {
        drawCallback = value
    }


    /**
     * Counts one more frame for onDrawFrame to latch with updateTexImage, and requests a render so
     * it gets latched.
     */
    private fun onFrameAvailable(texture: SurfaceTexture) {
        ++pendingFrames
        listener?.get()?.requestRender()
    }

    /**
     * Resetting the flag first makes the release run once per request. Each holder's texture is
     * set to null before the map is cleared, and PGContext then clears its own cache.
     */
    private fun releaseCachedImages() {
        if (released) {
            released = false

            imageCache.forEach { e ->
                e.value.setTexture(null)
            }
            imageCache.clear()
            pgContext.clearCache()
        }
    }

    /**
     * The Surface is released before its SurfaceTexture, then the GL texture is deleted. Each step
     * checks for null, so calling this with nothing created does nothing.
     */
    private fun releaseSurface() {
        surface?.release()
        surface = null
        surfaceTexture?.release()
        surfaceTexture = null
        externalTexture?.delete()
        externalTexture = null
    }

    /**
     * With premultiplied colors, multiply gives src*dst + dst*(1-srcAlpha) and screen gives src +
     * dst*(1-src). Any other name, including null, gives source-over.
     */
    private fun setBlendMode(value: String?) {
        when (value) {
            "CIMultiplyBlendMode" -> {
                glBlendFunc(GL_DST_COLOR, GL_ONE_MINUS_SRC_ALPHA)
            }

            "CIScreenBlendMode" -> {
                glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_COLOR)
            }

            else -> {
                glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA)
            }
        }
    }

    /**
     * Binds the offscreen target if there is one, picks the program for the texture's target, and
     * draws the texture over the given clip-space quad after transformMatrix. flip selects v = 0
     * at the bottom (true) or v = 1 at the bottom (false). Nothing is drawn when no program exists
     * for the target.
     */
    private fun drawTexture(texture: GlTexture, outCoordinates: FloatArray, flip: Boolean) {
        framebuffer?.let {
            glBindFramebuffer(GL_FRAMEBUFFER, it.getId())
        }

        val program = programByTarget[texture.getTarget()] ?: return
        val textureUniform = textureUniforms[program] ?: return
        val vertexAttrib = vertexAttribs[program] ?: return
        val texCoordAttrib = texCoordAttribs[program] ?: return

        glViewport(0, 0, viewportSize.width, viewportSize.height)
        glUseProgram(program)

        glActiveTexture(GL_TEXTURE0)
        glBindTexture(texture.getTarget(), texture.getId())
        glUniform1i(textureUniform, 0)

        val mappedCoordinates = FloatArray(outCoordinates.size)
        // Mapped into a separate array so the caller's coordinates, such as the shared
        // quadVertices, stay unchanged.
        transformMatrix.mapPoints(mappedCoordinates, outCoordinates)
        val vertexCoordinatesBuffer =
            ByteBuffer.allocateDirect(mappedCoordinates.size * Float.SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(mappedCoordinates)
        vertexCoordinatesBuffer.position(0)

        glVertexAttribPointer(
            vertexAttrib,
            2,
            GL_FLOAT,
            false,
            0,
            vertexCoordinatesBuffer
        )
        glEnableVertexAttribArray(vertexAttrib)

        val texCoordsTexture = if (flip) {
            floatArrayOf(
                0f, 0f,
                1f, 0f,
                0f, 1f,
                1f, 1f
            )
        } else {
            floatArrayOf(
                0f, 1f,
                1f, 1f,
                0f, 0f,
                1f, 0f
            )
        }
        val textureCoordinatesBuffer =
            ByteBuffer.allocateDirect(texCoordsTexture.size * Float.SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(texCoordsTexture)
        textureCoordinatesBuffer.position(0)

        glVertexAttribPointer(
            texCoordAttrib,
            2,
            GL_FLOAT,
            false,
            0,
            textureCoordinatesBuffer
        )
        glEnableVertexAttribArray(texCoordAttrib)

        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
        glFlush()
    }
}
