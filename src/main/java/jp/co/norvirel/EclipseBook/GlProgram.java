/*
 * init compiles and links the four shader programs and needs a current GL context. It records each
 * program's attribute and uniform locations in a GlProgramHandles that the renderers receive.
 * Renderers then set uniforms and attribute pointers through those handles. The static helpers
 * build the direct float buffers that glVertexAttribPointer reads and upload bitmaps as textures.
 */
package jp.co.norvirel.EclipseBook;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The chart's four GLSL ES 2.0 programs. Lines take the colour u_Color; points are textured
 * sprites of u_PointSize pixels sampled at gl_PointCoord, so the point program has no a_TexCoord
 * and its coordLocation is -1; the two texture programs draw triangles with a_TexCoord, the alpha
 * one tinted by u_Color. Locations that a program lacks are -1.
 */
public class GlProgram {
	public static class GlProgramHandles {
		/**
		 * Each location comes from GL after linking and is -1 when the program has no such
		 * variable; programId is the linked program to use.
		 */
		public int programId, positionHandle, coordLocation, mvpLocation, colorLocation, textureHandle, pointSizeHandle;
	}
	public GlProgramHandles lineHandles = new GlProgramHandles(), pointHandles = new GlProgramHandles(),
			texHandles = new GlProgramHandles(), texAlphaHandles = new GlProgramHandles();

	/**
	 * The shared head of every vertex shader, so each program has u_MVPMatrix and a_Position.
	 */
	private static final String POSITION = "uniform mat4 u_MVPMatrix;\nattribute vec4 a_Position;\n";
	private static final String TEX_VERTEX = POSITION + "attribute vec2 a_TexCoord;\nvarying vec2 v_TexCoord;\n"
			+ "void main() {\n gl_Position = u_MVPMatrix * a_Position;\n v_TexCoord = a_TexCoord;\n}\n";
	private static final String TEX_FRAGMENT = "precision mediump float;\nuniform sampler2D u_Texture;\nvarying vec2 v_TexCoord;\n";

	public void init() {
		// Line program: position only, with every fragment painted in u_Color.
		link(lineHandles, POSITION + "void main() {\n gl_Position = u_MVPMatrix * a_Position;\n}\n",
				"precision mediump float;\nuniform vec4 u_Color;\nvoid main() {\n gl_FragColor = u_Color;\n}\n");
		// gl_PointSize comes from the uniform in pixels, and the fragment shader samples at
		// gl_PointCoord, so point sprites need no coordinate array.
		link(pointHandles, POSITION + "uniform float u_PointSize;\n"
				+ "void main() {\n gl_Position = u_MVPMatrix * a_Position;\n gl_PointSize = u_PointSize;\n}\n",
				"precision mediump float;\nuniform sampler2D u_Texture;\n"
				+ "void main() {\n gl_FragColor = texture2D(u_Texture, gl_PointCoord);\n}\n");
		link(texHandles, TEX_VERTEX, TEX_FRAGMENT + "void main() {\n gl_FragColor = texture2D(u_Texture, v_TexCoord);\n}\n");
		// Same vertex shader as the plain texture program, but u_Color multiplies each texel: a
		// white texture takes u_Color's colour, and u_Color's alpha scales the opacity.
		link(texAlphaHandles, TEX_VERTEX, TEX_FRAGMENT
				+ "uniform vec4 u_Color;\nvoid main() {\n gl_FragColor = texture2D(u_Texture, v_TexCoord) * u_Color;\n}\n");
	}

	private static void link(GlProgramHandles h, String vertex, String fragment) {
		int id = h.programId = GLES20.glCreateProgram();
		GLES20.glAttachShader(id, compile(GLES20.GL_VERTEX_SHADER, vertex));
		GLES20.glAttachShader(id, compile(GLES20.GL_FRAGMENT_SHADER, fragment));
		// Fixed attribute slots, so that arrays left enabled by one program never feed another's position.
		GLES20.glBindAttribLocation(id, 0, "a_Position");
		// The bindings must precede glLinkProgram to take effect; a_TexCoord is bound to 1 even in
		// programs that lack it, where GL ignores the name.
		GLES20.glBindAttribLocation(id, 1, "a_TexCoord");
		GLES20.glLinkProgram(id);
		// Locations are read after linking, since only a linked program has them; with the
		// bindings above a_Position is 0 wherever it exists.
		h.positionHandle = GLES20.glGetAttribLocation(id, "a_Position");
		h.coordLocation = GLES20.glGetAttribLocation(id, "a_TexCoord");
		h.mvpLocation = GLES20.glGetUniformLocation(id, "u_MVPMatrix");
		h.colorLocation = GLES20.glGetUniformLocation(id, "u_Color");
		h.textureHandle = GLES20.glGetUniformLocation(id, "u_Texture");
		h.pointSizeHandle = GLES20.glGetUniformLocation(id, "u_PointSize");
	}

	private static int compile(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/** A direct buffer in native order holding v, rewound. */
	public static FloatBuffer buffer(float[] v) {
		// Four bytes per float, in native order so that GL reads the values as they were written.
		FloatBuffer b = ByteBuffer.allocateDirect(v.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		b.put(v);
		((Buffer)b).position(0);
		return b;
	}

	/** A new GL texture holding bitmap (linear, clamped, so any size is complete without mipmaps). */
	public static int texture(Bitmap bitmap) {
		int[] id = new int[1];
		GLES20.glGenTextures(1, id, 0);
		// Unpack alignment 1 lets rows of any byte width load without padding.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
		// Linear minification avoids the default mipmap filter, under which a texture without
		// mipmaps is incomplete; magnification is linear by default.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		// Clamping on both axes also lets textures whose sides are not powers of two be complete
		// in GLES 2.0.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		return id[0];
	}
}
