package com.bravaren.manycammobile;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.webrtc.VideoRenderer;

/**
 * Shows the camera preview: the newest I420 frame is drawn with OpenGL ES 2 as one full-view quad,
 * its Y, U and V planes uploaded as three textures and turned into RGB by the fragment shader. The
 * front camera (1) is drawn mirrored, as a preview is.
 */
public class VideoView extends GLSurfaceView implements GLSurfaceView.Renderer {

    private static final String VERTEX_SHADER =
            "attribute vec2 in_pos;\n" +
            "attribute vec2 in_tc;\n" +
            "varying vec2 interp_tc;\n" +
            "void main() {\n" +
            "  gl_Position = vec4(in_pos, 0.0, 1.0);\n" +
            "  interp_tc = in_tc;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 interp_tc;\n" +
            "uniform sampler2D y_tex;\n" +
            "uniform sampler2D u_tex;\n" +
            "uniform sampler2D v_tex;\n" +
            "void main() {\n" +
            "  float y = texture2D(y_tex, interp_tc).r;\n" +
            "  float u = texture2D(u_tex, interp_tc).r - 0.5;\n" +
            "  float v = texture2D(v_tex, interp_tc).r - 0.5;\n" +
            "  gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1.0);\n" +
            "}\n";

    private final Point _screenSize;
    private final boolean _isMirror;
    private final int[] _textures = new int[3];
    // Kept in fields: GL reads the vertex arrays at every draw.
    private FloatBuffer _positions;
    private FloatBuffer _texCoords;
    private int _program = 0;
    private int _frameWidth = 0;
    private int _frameHeight = 0;

    /**
     * The newest frame's planes, copied out of the renderer's frame, and whether they are drawn yet.
     */
    private final ByteBuffer[] _planes = new ByteBuffer[3];
    private int _planesWidth = 0;
    private int _planesHeight = 0;
    private boolean _isNewFrame = false;

    public VideoView(Context context, Point screenSize, int camera) {
        super(context);
        _screenSize = screenSize;
        _isMirror = camera == 1;

        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * The screen's width over its height, or -1 when the size gives none.
     */
    public float getRatio() {
        if (_screenSize == null || _screenSize.x <= 0 || _screenSize.y <= 0) return -1;
        return (float) _screenSize.x / _screenSize.y;
    }

    /**
     * Runs on the GL thread: the textures are made for frames of this size.
     */
    public void setSize(int width, int height) {
        _frameWidth = width;
        _frameHeight = height;
        if (_program != 0) allocateTextures();
    }

    /**
     * Keeps a copy of the newest frame and asks for a redraw; a frame not drawn yet is replaced.
     */
    public void queueFrame(VideoRenderer.I420Frame frame) {
        synchronized (_planes) {
            for (int i = 0; i < 3; i++) {
                int width = i == 0 ? frame.width : (frame.width + 1) / 2;
                int height = i == 0 ? frame.height : (frame.height + 1) / 2;
                if (_planes[i] == null || _planes[i].capacity() != width * height) {
                    _planes[i] = ByteBuffer.allocateDirect(width * height);
                }
                // Rows are copied one by one, as a plane's stride may be wider than its width.
                ByteBuffer source = frame.yuvPlanes[i].duplicate();
                _planes[i].clear();
                for (int row = 0; row < height; row++) {
                    source.limit(row * frame.yuvStrides[i] + width);
                    source.position(row * frame.yuvStrides[i]);
                    _planes[i].put(source);
                }
                _planes[i].flip();
            }
            _planesWidth = frame.width;
            _planesHeight = frame.height;
            _isNewFrame = true;
        }
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        _program = GLES20.glCreateProgram();
        GLES20.glAttachShader(_program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(_program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(_program);
        GLES20.glUseProgram(_program);

        GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, "y_tex"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, "u_tex"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, "v_tex"), 2);

        // A quad over the whole view; the texture's x runs the other way for a mirrored preview.
        float left = _isMirror ? 1 : 0;
        float right = _isMirror ? 0 : 1;
        _positions = setAttribute("in_pos", new float[] { -1, 1, -1, -1, 1, 1, 1, -1 });
        _texCoords = setAttribute("in_tc", new float[] { left, 0, left, 1, right, 0, right, 1 });

        GLES20.glGenTextures(3, _textures, 0);
        allocateTextures();
        GLES20.glClearColor(0, 0, 0, 1);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        synchronized (_planes) {
            if (_isNewFrame) {
                if (_planesWidth != _frameWidth || _planesHeight != _frameHeight) setSize(_planesWidth, _planesHeight);
                for (int i = 0; i < 3; i++) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textures[i]);
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, planeWidth(i), planeHeight(i), GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, _planes[i]);
                }
                _isNewFrame = false;
            }
        }

        if (_frameWidth > 0 && _frameHeight > 0) GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private int planeWidth(int plane) {
        return plane == 0 ? _frameWidth : (_frameWidth + 1) / 2;
    }

    private int planeHeight(int plane) {
        return plane == 0 ? _frameHeight : (_frameHeight + 1) / 2;
    }

    private void allocateTextures() {
        if (_frameWidth <= 0 || _frameHeight <= 0) return;

        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, planeWidth(i), planeHeight(i), 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    private FloatBuffer setAttribute(String name, float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        int location = GLES20.glGetAttribLocation(_program, name);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer);
        return buffer;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
