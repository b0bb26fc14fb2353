package com.weibo.lib.glcore;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;
import android.util.LruCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Base of every render: one GL program drawing a full-size quad textured with inputTextureId into
 * whatever framebuffer is bound. The program is built lazily on the GL thread at the first
 * drawFrame(), from getVertexShader()/getFragmentShader(). By default a render takes the texture
 * and size of the producer that hands it a texture and draws at once.
 * <p>
 * Subclass hooks, in call order: initShaderHandles() then onInit()/initUniformLocation() once the
 * program is linked; onSizeChanged()/updateTexelSize() when the size changed; passShaderValues()
 * then onDraw()/onPreDraw()/uploadUniforms() before each draw; readPixels() after it.
 */
public class GLRender implements OnTextureAcceptableListener {

    public static final String DEFAULT_VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate;\n"
            + "}\n";

    public static final String DEFAULT_FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    /**
     * Decoded images shared by path between all renders (LUTs, stickers, blend maps), sized to an
     * eighth of the heap. Null keys and values are ignored.
     */
    public static class BitmapCache {
        /**
         * The limit counts bytes through getByteCount: a 256 MiB heap gives 32 MiB of bitmaps.
         * Math.min keeps the int cast in range.
         */
        private final LruCache<String, Bitmap> cache =
                new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return value.getByteCount();
                    }
                };

        public Bitmap get(String path) {
            return path == null ? null : cache.get(path);
        }

        public void put(String path, Bitmap bitmap) {
            if (path != null && bitmap != null) {
                cache.put(path, bitmap);
            }
        }
    }

    /**
     * One static cache, so every render in the process shares the same entries.
     */
    private static final BitmapCache BITMAP_CACHE = new BitmapCache();

    private String vertexShader = DEFAULT_VERTEX_SHADER;
    private String fragmentShader = DEFAULT_FRAGMENT_SHADER;

    protected int programHandle;
    protected int positionHandle;
    protected int texCoordHandle;
    protected int textureHandle;
    protected int inputTextureId;

    private int width;
    private int height;
    /**
     * True from a size change until the end of the next drawFrame().
     */
    protected boolean sizeChanged;
    private boolean initialized;

    protected FloatBuffer renderVertices;
    /**
     * One texture-coordinate table per quarter turn: index 0 is 0°, 1 is 90°, 2 is 180°, 3 is 270°.
     */
    protected FloatBuffer[] texCoordBuffers;
    protected int curRotation;

    protected final Queue<Runnable> runOnDraw = new LinkedList<>();
    protected final Queue<Runnable> runOnDrawEnd = new LinkedList<>();

    protected final BitmapCache bitmapCache = BITMAP_CACHE;

    protected final int renderingState = 1;
    protected final int renderedState = 2;
    private volatile int renderState;

    public GLRender() {
        initRenderVertices();
        initTexCoords();
    }

    protected void initRenderVertices() {
        // Full-screen quad in clip space (-1..1), corners in triangle-strip order: bottom-left,
        // bottom-right, top-left, top-right.
        renderVertices = toFloatBuffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    }

    protected void initTexCoords() {
        texCoordBuffers = new FloatBuffer[4];
        // Each table gives texture coordinates for the four corners in renderVertices order.
        // Shifting which corner gets which coordinate turns the image by a quarter.
        texCoordBuffers[0] = toFloatBuffer(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});
        texCoordBuffers[1] = toFloatBuffer(new float[]{0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f});
        texCoordBuffers[2] = toFloatBuffer(new float[]{1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f});
        texCoordBuffers[3] = toFloatBuffer(new float[]{1f, 0f, 1f, 1f, 0f, 0f, 0f, 1f});
    }

    public static FloatBuffer toFloatBuffer(float[] values) {
        // 4 bytes per float, direct and in native order so GL can read the data as a client-side
        // array. position(0) makes GL read from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Replaces the four rotation tables (index 0..3 as in initTexCoords).
     */
    public void setTextureCoordinates(FloatBuffer[] buffers) {
        // Must hold at least four buffers, because bindVertexAttributes indexes it with
        // curRotation (0..3) on every draw.
        texCoordBuffers = buffers;
    }

    /**
     * Quarter turns clockwise applied to the input, 0..3.
     */
    public void setRotation(int quarterTurns) {
        // Wraps any int into 0..3, negatives included: -1 gives 3 and 5 gives 1.
        curRotation = ((quarterTurns % 4) + 4) % 4;
    }

    public String getVertexShader() {
        return vertexShader;
    }

    public void setVertexShader(String vertexShader) {
        this.vertexShader = vertexShader;
        // Only marks the program stale. The rebuild happens on the GL thread at the next
        // drawFrame().
        reInitialize();
    }

    public String getFragmentShader() {
        return fragmentShader;
    }

    public void setFragmentShader(String fragmentShader) {
        this.fragmentShader = fragmentShader;
        reInitialize();
    }

    public int getProgram() {
        return programHandle;
    }

    public int getProgramId() {
        return programHandle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        // An equal value does not set sizeChanged, so onSizeChanged fires only on a real change.
        if (this.width != width) {
            this.width = width;
            sizeChanged = true;
        }
    }

    public void setHeight(int height) {
        if (this.height != height) {
            this.height = height;
            sizeChanged = true;
        }
    }

    public void setRenderSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    /**
     * The program is built again at the next drawFrame().
     */
    public void reInitialize() {
        initialized = false;
    }

    public int getRenderState() {
        return renderState;
    }

    protected void setRenderState(int renderState) {
        this.renderState = renderState;
    }

    /**
     * Called at the end of each drawFrame().
     */
    protected void onRenderFinished() {
    }

    /**
     * Runs the task on the GL thread before the next draw.
     */
    public void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.add(runnable);
        }
    }

    /**
     * Runs the task on the GL thread after the next draw.
     */
    public void runOnDrawEnd(Runnable runnable) {
        synchronized (runOnDrawEnd) {
            runOnDrawEnd.add(runnable);
        }
    }

    protected void runPendingOnDrawTasks(Queue<Runnable> queue) {
        // Polls one task at a time under the lock and runs it outside the lock. A task may queue
        // more tasks, which run in the same pass, and other threads can still enqueue while it
        // runs.
        while (true) {
            Runnable task;
            synchronized (queue) {
                task = queue.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    @Override
    public void onTextureAcceptable(int textureId, GLRender producer) {
        // Takes the producer's size; a size change is flagged only if it differs from the current
        // one.
        inputTextureId = textureId;
        setWidth(producer.getWidth());
        setHeight(producer.getHeight());
        drawFrame();
    }

    protected void drawFrame() {
        // Pending tasks run before the init check, so a task that sets a shader gets the program
        // rebuilt in this same frame.
        runPendingOnDrawTasks(runOnDraw);
        if (!initialized) {
            initWithGLContext();
            initialized = true;
        }
        if (sizeChanged) {
            onSizeChanged(getWidth(), getHeight());
        }
        setRenderState(renderingState);
        draw();
        readPixels();
        setRenderState(renderedState);
        // Cleared only after draw() and readPixels(), so both still see a size change.
        sizeChanged = false;
        runPendingOnDrawTasks(runOnDrawEnd);
        onRenderFinished();
    }

    protected void initWithGLContext() {
        programHandle = createProgram(getVertexShader(), getFragmentShader());
        initShaderHandles();
    }

    protected void initShaderHandles() {
        positionHandle = GLES20.glGetAttribLocation(programHandle, "position");
        texCoordHandle = GLES20.glGetAttribLocation(programHandle, "inputTextureCoordinate");
        textureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture");
        onInit();
    }

    /**
     * Hook: read uniform locations here (the program is linked).
     */
    protected void onInit() {
        initUniformLocation();
    }

    protected void initUniformLocation() {
    }

    /**
     * Called on the GL thread at the first draw after a size change.
     */
    public void onSizeChanged(int width, int height) {
        updateTexelSize();
    }

    protected void updateTexelSize() {
    }

    protected void draw() {
        // The viewport is set on every draw because the previous render in the chain may have used
        // another size.
        GLES20.glViewport(0, 0, getWidth(), getHeight());
        GLES20.glUseProgram(programHandle);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        passShaderValues();
        // Four vertices as a triangle strip make two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    protected void passShaderValues() {
        bindVertexAttributes();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureId);
        // The sampler reads texture unit 0, where the input was just bound.
        GLES20.glUniform1i(textureHandle, 0);
        onDraw();
    }

    protected void bindVertexAttributes() {
        renderVertices.position(0);
        // Stride 8 is 2 floats x 4 bytes.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, renderVertices);
        GLES20.glEnableVertexAttribArray(positionHandle);
        FloatBuffer texCoords = texCoordBuffers[curRotation];
        texCoords.position(0);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
    }

    /**
     * Hook: set uniforms here (the program is in use).
     */
    protected void onDraw() {
        onPreDraw();
    }

    protected void onPreDraw() {
        uploadUniforms();
    }

    protected void uploadUniforms() {
    }

    /**
     * Hook called after the draw while the target framebuffer is still bound.
     */
    protected void readPixels() {
    }

    /**
     * Frees the GL objects; call on the GL thread.
     */
    public void destroy() {
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle);
            programHandle = 0;
        }
        // Makes a later drawFrame() build a new program.
        initialized = false;
    }

    public void release() {
        destroy();
    }

    /**
     * Returns 0 if either shader fails to compile or the link fails; failures are logged.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Flagged for deletion only; the linked program keeps the shaders alive until the program
        // itself is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e("GLRender", "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("GLRender", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
