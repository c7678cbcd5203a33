/*
 * Collects quads and lines into fixed Java arrays and passes them to native renderTriangles and
 * renderLines for drawing through an OpenGL ES 1.x context. Callers fill the public per-vertex
 * fields with the setter helpers, then call flushVertices or a placeQuadN method to append one
 * quad; addLine appends a line. drawBatch applies a bit-flag render state and a texture binding,
 * and caches what it last applied so repeated calls skip GL work; bindGl drops those caches
 * whenever a context arrives. An offscreen target uses a 512x512 framebuffer object when the
 * extension works, else a texture filled by copying the screen. The expected order is attach,
 * initialize, setupRenderTarget, then per frame resetBatch, fill, draw.
 */
package zame.game.engine.graphics;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import zame.game.core.util.BitmapUtils;
import zame.game.engine.Attachable;
import zame.game.engine.Engine;
import zame.game.engine.RenderSettings;

public class Renderer implements Attachable {

	/**
	 * Staging values for the next quad, which flushVertices copies into the batch arrays. Vertex n
	 * uses vertexN and colorN. The texture pairs per vertex are v0 (texIndex0, texIndex1), v1
	 * (texIndex2, texIndex3b), v2 (tex0Offset, texIndex2b) and v3 (tex1Offset, texIndex3).
	 */
	public float vertex0X;
	public float vertex0Y;
	public float vertex0Z;
	public int texIndex0;
	public int texIndex1;
	public float color0R;
	public float color0G;
	public float color0B;
	public float color0A;
	public float vertex1X;
	public float vertex1Y;
	public float vertex1Z;
	public int texIndex2;
	public int texIndex3;
	public float color1R;
	public float color1G;
	public float color1B;
	public float color1A;
	public float vertex2X;
	public float vertex2Y;
	public float vertex2Z;
	public int texIndex2b;
	public float color2R;
	public float color2G;
	public float color2B;
	public float color2A;
	public float vertex3X;
	public float vertex3Y;
	public float vertex3Z;
	public int texIndex3b;
	public float color3R;
	public float color3G;
	public float color3B;
	public float color3A;

	/**
	 * Set by bindGl; every GL call in this class goes through it.
	 */
	public GL10 gl;

	private Engine engine;
	private RenderSettings settings;

	private GL11ExtensionPack glExt;

	private boolean hasFramebufferExt;

	/**
	 * Last flag set passed to applyRenderState. -1 means unknown, which forces a full reapply,
	 * including the one-time general state.
	 */
	private int currentState = -1;

	/**
	 * Texture index and repeat bit last given parameters by applyTexture. -1 forces
	 * bindTextureState to rebind.
	 */
	private int boundTexture = -1;
	private int boundFlags = -1;

	/**
	 * Texture names from glGenTextures. Slot 39 holds the offscreen render target.
	 */
	private int[] textures = new int[40];

	private boolean texturesAllocated;

	private int[] framebuffer = new int[1];
	private int[] renderbuffer = new int[1];

	private boolean renderTargetReady;

	/**
	 * Each capacity fits 8192 quads: 12 floats, 16 colors, 8 tex ints and 6 indices per quad.
	 * Flushing a 8193rd quad before resetBatch writes past the arrays and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private float[] vertices = new float[98304];
	private int vertexPos;

	private float[] colors = new float[131072];
	private int colorPos;

	private int[] texCoords = new int[65536];
	private int texPos;

	/**
	 * Short indices are enough, because 8192 quads reach vertex 32767 at most.
	 */
	private short[] indices = new short[49152];
	private int indexPos;

	/**
	 * Room for 8192 lines: 4 floats and 8 color values each.
	 */
	private float[] lineVertices = new float[32768];
	private int linePos;

	private float[] lineColors = new float[65536];
	private int lineColorPos;

	/**
	 * Index of the first vertex of the next quad; it advances by 4 per flush.
	 */
	private short baseVertex;
	/**
	 * Counts line endpoints, so it grows by 2 per line.
	 */
	private short lineCount;
	private int tex0Offset;
	private int tex1Offset;

	static {
		// Supplies the two native methods at the end of the class; if the library is missing,
		// loading the class fails with UnsatisfiedLinkError.
		System.loadLibrary("renderer");
	}

	@Override
	public void attach(Engine engine) {
		// setOrtho and setFrustum read engine and settings for the mirror check, so attach must
		// run before them.
		this.engine = engine;
		this.settings = engine.renderSettings;
	}

	public void initialize(GL10 gl) {
		// Runs first so gl is set and the state caches are cleared before any texture work.
		resetContext(gl);

		// On a second initialize, the old names are deleted before new ones are generated.
		if (texturesAllocated) {
			gl.glDeleteTextures(40, textures, 0);
		}

		gl.glGenTextures(40, textures, 0);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		texturesAllocated = true;

		// Padding both ends with spaces makes contains match only a whole extension name, not one
		// that is a prefix of a longer name.
		String extensions = " " + gl.glGetString(GL10.GL_EXTENSIONS) + " ";
		hasFramebufferExt = (extensions.contains(" GL_OES_framebuffer_object "));
	}

	public void resetContext(GL10 gl) {
		bindGl(gl);
		// A fresh context has no framebuffer, so setupRenderTarget must run again before the 512
		// path is used.
		renderTargetReady = false;
	}

	public void bindGl(GL10 gl) {
		this.gl = gl;
		// The cast throws ClassCastException if the context object does not implement
		// GL11ExtensionPack.
		this.glExt = (GL11ExtensionPack) gl;

		// Clearing the caches makes the next draw reissue state and texture calls to the new
		// context.
		currentState = -1;
		boundTexture = -1;
		boundFlags = -1;
	}

	public void setupRenderTarget() {
		if ((hasFramebufferExt) && (glExt != null)) {
			bindTexture(39);
			// Allocates 512x512 RGBA storage for texture 39 with no pixel data, to serve as the
			// color attachment.
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, 512, 512, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);

			glExt.glGenFramebuffersOES(1, framebuffer, 0);
			glExt.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, framebuffer[0]);

			clearBuffers();

			glExt.glGenRenderbuffersOES(1, renderbuffer, 0);
			glExt.glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, renderbuffer[0]);
			// A 16-bit depth buffer the same size as the color texture, so depth testing works
			// while rendering offscreen.
			glExt.glRenderbufferStorageOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, GL11ExtensionPack.GL_DEPTH_COMPONENT16, 512, 512);
			glExt.glFramebufferRenderbufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, GL11ExtensionPack.GL_DEPTH_ATTACHMENT_OES, GL11ExtensionPack.GL_RENDERBUFFER_OES,
					renderbuffer[0]);

			glExt.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL10.GL_TEXTURE_2D, textures[39], 0);

			if (glExt.glCheckFramebufferStatusOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES) != GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES) {
				// framebuffer unusable: fall back to a plain texture filled by glCopyTexImage2D
				Bitmap bitmap = BitmapUtils.createBitmap(256, 256, "Can't alloc bitmap for render buffer");
				// The fallback texture starts as a 256x256 bitmap, matching the 256 that
				// getRenderTargetSize returns in this case.
				uploadBitmap(39, bitmap);
				bitmap.recycle();
				// Binds back to the default framebuffer before the objects are deleted.
				// renderTargetReady stays false, so the copy path is used.
				glExt.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
				glExt.glDeleteFramebuffersOES(1, framebuffer, 0);
				glExt.glDeleteRenderbuffersOES(1, renderbuffer, 0);
				return;
			}

			renderTargetReady = true;

			// Returns drawing to the screen; the framebuffer is bound again only in
			// beginRenderTarget.
			glExt.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);

			clearBuffers();
		}
	}

	public int getRenderTargetSize() {
		// Gives 512 with a working framebuffer object, otherwise 256.
		return (renderTargetReady) ? 512 : 256;
	}

	public void setViewport(int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	public void clearBuffers() {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_STENCIL_BUFFER_BIT);
	}

	// texture

	void uploadBitmap(int textureId, Bitmap bitmap) {
		bindTexture(textureId);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	// render target

	public void beginRenderTarget() {
		// With a framebuffer, the following draws land in texture 39. Without one they go to the
		// screen and captureFrame copies them out.
		if (renderTargetReady) {
			glExt.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, framebuffer[0]);
		}
		clearBuffers();
	}

	public void captureFrame(int width, int height) {
		// In framebuffer mode the image is already in texture 39, so this only switches back to
		// the screen and clears it.
		if (renderTargetReady) {
			glExt.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
			clearBuffers();
		} else {
			bindTexture(39);
			// Copies the lower-left width x height pixels of the current framebuffer into texture
			// 39 as RGB, which redefines the texture at that size.
			gl.glCopyTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, 0, 0, width, height, 0);
		}
	}

	// matrix

	public void setOrtho(float left, float right, float bottom, float top, float near, float far) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// swapped bounds mirror the image
		if ((!engine.mirrorDisabled) && (settings.mirrorScreen)) {
			// Swapping both pairs flips both axes; for example, left=0, right=320 becomes
			// glOrthof(320, 0, ...).
			gl.glOrthof(right, left, top, bottom, near, far);
		} else {
			gl.glOrthof(left, right, bottom, top, near, far);
		}

		// Leaves modelview selected and reset, so later transforms start from identity.
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public void setFrustum(float left, float right, float bottom, float top, float near, float far) {
		// Unlike setOrtho, this leaves the projection matrix selected. pushMatrix and popMatrix
		// select modelview themselves.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		if ((!engine.mirrorDisabled) && (settings.mirrorScreen)) {
			gl.glFrustumf(right, left, top, bottom, near, far);
		} else {
			gl.glFrustumf(left, right, bottom, top, near, far);
		}
	}

	public void pushMatrix() {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
	}

	public void popMatrix() {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
	}

	// batch preparing

	public void resetBatch() {
		// Only rewinds the write positions. Stale array contents stay in place but are never
		// drawn, because the counts decide what is drawn.
		baseVertex = 0;
		vertexPos = colorPos = texPos = indexPos = 0;
		lineCount = 0;
		linePos = lineColorPos = 0;
	}

	public void flushVertices() {
		// The fields are read into locals once and written back at the end, so each call appends
		// exactly one quad.
		int localVertexPos = vertexPos;
		int localColorPos = colorPos;
		int localTexPos = texPos;
		int localIndexPos = indexPos;
		short localBaseVertex = baseVertex;

		float[] lVertices = vertices;
		float[] lColors = colors;
		int[] lTexCoords = texCoords;
		short[] lIndices = indices;

		// vertices

		lVertices[localVertexPos] = vertex0X;
		lVertices[localVertexPos + 1] = vertex0Y;
		lVertices[localVertexPos + 2] = vertex0Z;
		lVertices[localVertexPos + 3] = vertex1X;
		lVertices[localVertexPos + 4] = vertex1Y;
		lVertices[localVertexPos + 5] = vertex1Z;
		lVertices[localVertexPos + 6] = vertex2X;
		lVertices[localVertexPos + 7] = vertex2Y;
		lVertices[localVertexPos + 8] = vertex2Z;
		lVertices[localVertexPos + 9] = vertex3X;
		lVertices[localVertexPos + 10] = vertex3Y;
		lVertices[localVertexPos + 11] = vertex3Z;

		// colors

		lColors[localColorPos] = color0R;
		lColors[localColorPos + 1] = color0G;
		lColors[localColorPos + 2] = color0B;
		lColors[localColorPos + 3] = color0A;
		lColors[localColorPos + 4] = color1R;
		lColors[localColorPos + 5] = color1G;
		lColors[localColorPos + 6] = color1B;
		lColors[localColorPos + 7] = color1A;
		lColors[localColorPos + 8] = color2R;
		lColors[localColorPos + 9] = color2G;
		lColors[localColorPos + 10] = color2B;
		lColors[localColorPos + 11] = color2A;
		lColors[localColorPos + 12] = color3R;
		lColors[localColorPos + 13] = color3G;
		lColors[localColorPos + 14] = color3B;
		lColors[localColorPos + 15] = color3A;

		// texture coordinates

		lTexCoords[localTexPos] = texIndex0;
		lTexCoords[localTexPos + 1] = texIndex1;
		lTexCoords[localTexPos + 2] = texIndex2;
		lTexCoords[localTexPos + 3] = texIndex3b;
		lTexCoords[localTexPos + 4] = tex0Offset;
		lTexCoords[localTexPos + 5] = texIndex2b;
		lTexCoords[localTexPos + 6] = tex1Offset;
		lTexCoords[localTexPos + 7] = texIndex3;

		// vertex indices (two triangles per quad)

		lIndices[localIndexPos] = localBaseVertex;
		lIndices[localIndexPos + 1] = (short) (localBaseVertex + 2);
		lIndices[localIndexPos + 2] = (short) (localBaseVertex + 1);
		lIndices[localIndexPos + 3] = localBaseVertex;
		lIndices[localIndexPos + 4] = (short) (localBaseVertex + 3);
		lIndices[localIndexPos + 5] = (short) (localBaseVertex + 2);

		vertexPos = localVertexPos + 12;
		colorPos = localColorPos + 16;
		texPos = localTexPos + 8;
		indexPos = localIndexPos + 6;
		baseVertex = (short) (localBaseVertex + 4);
	}

	// quad placing

	public void placeQuad0(int index) {
		// Picks a cell in a 15-column grid with a 4160 stride and a 32 inset, then spans 4096 on
		// both axes. For index 17: x=2, y=1, s runs 8352..12448 and t runs 4192..8288, with
		// vertices 0 and 3 at the larger t.
		int x = index % 15;
		int y = index / 15;
		int pos0 = x * 4160 + 32;
		texIndex2 = texIndex0 = pos0;
		tex0Offset = tex1Offset = pos0 + 4096;
		int pos1 = y * 4160 + 32;
		texIndex1 = texIndex3 = pos1 + 4096;
		texIndex2b = texIndex3b = pos1;
		flushVertices();
	}

	public void placeQuad1(int index) {
		int x = index % 15;
		int y = index / 15;
		// Same grid, but s starts 1920 into the cell and spans only 256.
		int pos0 = x * 4160 + 1920;
		texIndex2 = texIndex0 = pos0;
		tex0Offset = tex1Offset = pos0 + 256;
		int pos1 = y * 4160 + 32;
		texIndex1 = texIndex3 = pos1 + 4096;
		texIndex2b = texIndex3b = pos1;
		flushVertices();
	}

	public void placeQuad2(int index) {
		int x = index % 15;
		int y = index / 15;
		// Spans 2048 on both axes, which is the top-left quarter of the cell at offsets 32/32.
		// placeQuad3 to placeQuad5 use the other quarters, with 2080 offsets in s, t or both.
		int pos0 = x * 4160 + 32;
		texIndex2 = texIndex0 = pos0;
		tex0Offset = tex1Offset = pos0 + 2048;
		int pos1 = y * 4160 + 32;
		texIndex1 = texIndex3 = pos1 + 2048;
		texIndex2b = texIndex3b = pos1;
		flushVertices();
	}

	public void placeQuad3(int index) {
		int x = index % 15;
		int y = index / 15;
		int pos0 = x * 4160 + 2080;
		texIndex2 = texIndex0 = pos0;
		tex0Offset = tex1Offset = pos0 + 2048;
		int pos1 = y * 4160 + 32;
		texIndex1 = texIndex3 = pos1 + 2048;
		texIndex2b = texIndex3b = pos1;
		flushVertices();
	}

	public void placeQuad4(int index) {
		int x = index % 15;
		int y = index / 15;
		int pos0 = x * 4160 + 32;
		texIndex2 = texIndex0 = pos0;
		tex0Offset = tex1Offset = pos0 + 2048;
		int pos1 = y * 4160 + 2080;
		texIndex1 = texIndex3 = pos1 + 2048;
		texIndex2b = texIndex3b = pos1;
		flushVertices();
	}

	public void placeQuad5(int index) {
		int x = index % 15;
		int y = index / 15;
		int pos0 = x * 4160 + 2080;
		texIndex2 = texIndex0 = pos0;
		tex0Offset = tex1Offset = pos0 + 2048;
		int pos1 = y * 4160 + 2080;
		texIndex1 = texIndex3 = pos1 + 2048;
		texIndex2b = texIndex3b = pos1;
		flushVertices();
	}

	public void placeQuad6(int index) {
		int x = index % 15;
		int y = index / 15;
		int pos0 = x * 4160 + 32;
		// Compared with placeQuad0, the s values swap: vertices 0 and 1 get the larger s and
		// vertices 2 and 3 the smaller, which mirrors the texture horizontally.
		tex1Offset = tex0Offset = pos0;
		texIndex2 = texIndex0 = pos0 + 4096;
		int pos1 = y * 4160 + 32;
		texIndex1 = texIndex3 = pos1 + 4096;
		texIndex2b = texIndex3b = pos1;
		flushVertices();
	}

	public void placeQuad7(int index) {
		int x = index % 15;
		int y = index / 15;
		int pos0 = x * 4160 + 32;
		tex1Offset = tex0Offset = pos0;
		// Mirrored quarter-cell variant. placeQuad8 to placeQuad10 shift to the other quarters
		// like placeQuad3 to placeQuad5.
		texIndex2 = texIndex0 = pos0 + 2048;
		int pos1 = y * 4160 + 32;
		texIndex1 = texIndex3 = pos1 + 2048;
		texIndex2b = texIndex3b = pos1;
		flushVertices();
	}

	public void placeQuad8(int index) {
		int x = index % 15;
		int y = index / 15;
		int pos0 = x * 4160 + 2080;
		tex1Offset = tex0Offset = pos0;
		texIndex2 = texIndex0 = pos0 + 2048;
		int pos1 = y * 4160 + 32;
		texIndex1 = texIndex3 = pos1 + 2048;
		texIndex2b = texIndex3b = pos1;
		flushVertices();
	}

	public void placeQuad9(int index) {
		int x = index % 15;
		int y = index / 15;
		int pos0 = x * 4160 + 32;
		tex1Offset = tex0Offset = pos0;
		texIndex2 = texIndex0 = pos0 + 2048;
		int pos1 = y * 4160 + 2080;
		texIndex1 = texIndex3 = pos1 + 2048;
		texIndex2b = texIndex3b = pos1;
		flushVertices();
	}

	public void placeQuad10(int index) {
		int x = index % 15;
		int y = index / 15;
		int pos0 = x * 4160 + 2080;
		tex1Offset = tex0Offset = pos0;
		texIndex2 = texIndex0 = pos0 + 2048;
		int pos1 = y * 4160 + 2080;
		texIndex1 = texIndex3 = pos1 + 2048;
		texIndex2b = texIndex3b = pos1;
		flushVertices();
	}

	public void placeQuad11(int index) {
		int x = index % 15;
		int y = index / 15;
		int pos0 = x * 4160 + 32;
		texIndex2 = texIndex0 = pos0;
		// Keeps the 4160 stride but spans 8192, so the region reaches past its own cell into the
		// next ones.
		tex0Offset = tex1Offset = pos0 + 8192;
		int pos1 = y * 4160 + 32;
		texIndex1 = texIndex3 = pos1 + 8192;
		texIndex2b = texIndex3b = pos1;
		flushVertices();
	}

	public void placeQuad12(int index) {
		// A 7-column grid with an 8256 stride and an 8192 span. For index 9: x=2, y=1, s starts at
		// 16544 and t at 8288.
		int x = index % 7;
		int y = index / 7;
		int pos0 = x * 8256 + 32;
		texIndex2 = texIndex0 = pos0;
		tex0Offset = tex1Offset = pos0 + 8192;
		int pos1 = y * 8256 + 32;
		texIndex1 = texIndex3 = pos1 + 8192;
		texIndex2b = texIndex3b = pos1;
		flushVertices();
	}

	// line adding

	public void addLine(float x0, float y0, float x1, float y1) {
		int localLinePos = linePos;
		int localLineColorPos = lineColorPos;

		float[] lLineVertices = lineVertices;
		float[] lLineColors = lineColors;

		// Only x and y are stored; the native renderLines gets two coordinates per endpoint.
		lLineVertices[localLinePos] = x0;
		lLineVertices[localLinePos + 1] = y0;
		lLineVertices[localLinePos + 2] = x1;
		lLineVertices[localLinePos + 3] = y1;

		// The start point takes color0 and the end point takes color1, so setColorFour,
		// setColorFirstTwo and setAlpha are enough to color lines.
		lLineColors[localLineColorPos] = color0R;
		lLineColors[localLineColorPos + 1] = color0G;
		lLineColors[localLineColorPos + 2] = color0B;
		lLineColors[localLineColorPos + 3] = color0A;
		lLineColors[localLineColorPos + 4] = color1R;
		lLineColors[localLineColorPos + 5] = color1G;
		lLineColors[localLineColorPos + 6] = color1B;
		lLineColors[localLineColorPos + 7] = color1A;

		linePos = localLinePos + 4;
		lineColorPos = localLineColorPos + 8;
		lineCount += 2;
	}

	// vertex attributes

	public void setTexRegion(int minX, int maxY, int maxX, int minY) {
		// Gives v0 (minX,maxY), v1 (minX,minY), v2 (maxX,minY) and v3 (maxX,maxY), with the
		// arguments in the order the parameters list them.
		texIndex0 = minX;
		texIndex1 = maxY;
		texIndex2 = minX;
		texIndex3b = minY;
		tex0Offset = maxX;
		texIndex2b = minY;
		tex1Offset = maxX;
		texIndex3 = maxY;
	}

	public void setQuadBottom(float z0, float z1) {
		// Vertices 0 and 3 take z0; vertices 1 and 2 take z1. x and y are untouched.
		vertex0Z = z0;
		vertex1Z = z1;
		vertex2Z = z1;
		vertex3Z = z0;
	}

	public void setQuadRotated(float left, float top, float right, float bottom, float baseZ, float apexZ) {
		// Builds a vertical wall. Vertices 0 and 1 share (left,-top), and vertices 2 and 3 share
		// (right,-bottom). z runs from baseZ (vertices 0 and 3) to apexZ (vertices 1 and 2); y is
		// negated.
		vertex0X = vertex1X = left;
		vertex0Y = vertex1Y = -top;
		vertex0Z = vertex3Z = baseZ;
		vertex2X = vertex3X = right;
		vertex2Y = vertex3Y = -bottom;
		vertex1Z = vertex2Z = apexZ;
	}

	public void setQuadDefaults(float left, float top, float right, float bottom) {
		// Axis-aligned at z 0: v0 top-left, v1 bottom-left, v2 bottom-right and v3 top-right.
		vertex0X = vertex1X = left;
		vertex0Y = vertex3Y = top;
		vertex2X = vertex3X = right;
		vertex1Y = vertex2Y = bottom;
		vertex0Z = vertex1Z = vertex2Z = vertex3Z = 0.0f;
	}

	public void setQuadFlipped(float left, float top, float right, float bottom) {
		// Same x and negated y as setQuadRotated but leaves z alone; pair it with setQuadBottom or
		// setDepth.
		vertex0X = vertex1X = left;
		vertex0Y = vertex1Y = -top;
		vertex2X = vertex3X = right;
		vertex2Y = vertex3Y = -bottom;
	}

	public void setQuadTopRight(float left, float top, float right, float bottom) {
		// Vertex order steps one corner on from setQuadTopLeft: v0 top-left, v1 top-right, v2
		// bottom-right and v3 bottom-left. z is untouched.
		vertex0X = vertex3X = left;
		vertex0Y = vertex1Y = top;
		vertex1X = vertex2X = right;
		vertex2Y = vertex3Y = bottom;
	}

	public void setQuadTopLeft(float left, float top, float right, float bottom) {
		// Same corners as setQuadDefaults but keeps the current z values.
		vertex0X = vertex1X = left;
		vertex0Y = vertex3Y = top;
		vertex1Y = vertex2Y = bottom;
		vertex2X = vertex3X = right;
	}

	public void setDepth(float depth) {
		vertex0Z = vertex1Z = vertex2Z = vertex3Z = depth;
	}

	public void setColorMixed(float gray0, float gray1, float gray2, float gray3) {
		// One gray level per vertex; alpha keeps its previous value.
		color0R = color0G = color0B = gray0;
		color1R = color1G = color1B = gray1;
		color2R = color2G = color2B = gray2;
		color3R = color3G = color3B = gray3;
	}

	/**
	 * Vertices 0 and 1 get gray level start and vertices 2 and 3 get gray level end. The alpha
	 * channels are not changed.
	 */
	public void setColorAlpha(float start, float end) {
		color0R = color0G = color0B = start;
		color1R = color1G = color1B = start;
		color2R = color2G = color2B = end;
		color3R = color3G = color3B = end;
	}

	public void setColorUniform(float color) {
		// One gray level on every vertex; alpha keeps its previous value.
		color0R = color0G = color0B = color;
		color1R = color1G = color1B = color;
		color2R = color2G = color2B = color;
		color3R = color3G = color3B = color;
	}

	public void setColorAndAlpha(float r, float g, float b, float a) {
		color0R = r;
		color0G = g;
		color0B = b;
		color0A = a;
		color1R = r;
		color1G = g;
		color1B = b;
		color1A = a;
		color2R = r;
		color2G = g;
		color2B = b;
		color2A = a;
		color3R = r;
		color3G = g;
		color3B = b;
		color3A = a;
	}

	public void setColorThree(float r, float g, float b) {
		// Sets RGB on all four vertices and leaves alpha alone.
		color0R = r;
		color0G = g;
		color0B = b;
		color1R = r;
		color1G = g;
		color1B = b;
		color2R = r;
		color2G = g;
		color2B = b;
		color3R = r;
		color3G = g;
		color3B = b;
	}

	public void setAlphaAll(float a) {
		color0A = a;
		color1A = a;
		color2A = a;
		color3A = a;
	}

	public void setColorFour(float r, float g, float b, float a) {
		// Touches only vertices 0 and 1, the two that addLine reads.
		color0R = r;
		color0G = g;
		color0B = b;
		color0A = a;
		color1R = r;
		color1G = g;
		color1B = b;
		color1A = a;
	}

	public void setColorFirstTwo(float r, float g, float b) {
		color0R = r;
		color0G = g;
		color0B = b;
		color1R = r;
		color1G = g;
		color1B = b;
	}

	public void setAlpha(float a) {
		color0A = a;
		color1A = a;
	}

	// batch drawing

	public void draw(int flags) {
		// Texture -1 draws untextured.
		drawBatch(flags, -1);
	}

	public void drawBatch(int flags, int texture) {
		// State goes first, because applyRenderState may issue its one-time general setup before
		// any texture work.
		applyRenderState(flags);
		bindTextureState(texture, flags);

		// Vertex and color arrays are enabled for every draw; only the texture-coordinate array is
		// switched per batch.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

		// Triangles are submitted only if some quad was flushed since resetBatch. Nothing is reset
		// here, so a second call draws the same data again.
		if (indexPos != 0) {
			if (texture >= 0) {
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			} else {
				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			}

			// Untextured batches pass null texture coordinates to the native side.
			renderTriangles(vertices, colors, (texture >= 0) ? texCoords : null, indices, indexPos);
		}

		if (lineCount != 0) {
			// Lines are always untextured and are drawn after the triangles under the same render
			// state.
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			renderLines(lineVertices, lineColors, lineCount);
		}
	}

	private void bindTextureState(int textureIndex, int flags) {
		// only the repeat bit affects texture parameters
		flags = flags & 512;

		// Skips work when the same texture and repeat bit were applied last time.
		if ((textureIndex != boundTexture) || (flags != boundFlags)) {
			applyTexture(textureIndex, flags);
		}
	}

	private void bindTexture(int textureIndex) {
		// Flags -1 binds without setting parameters and clears the cache, because the actual GL
		// binding no longer matches what the cache records.
		applyTexture(textureIndex, -1);
	}

	private void applyTexture(int textureIndex, int flags) {
		// A negative index issues no GL call and only clears the cache; drawBatch turns texturing
		// off separately.
		if (textureIndex < 0) {
			boundTexture = -1;
			boundFlags = -1;
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[textureIndex]);

			if (flags >= 0) {
				// Bit 512 selects GL_REPEAT, otherwise clamp to edge; both filters are linear,
				// with no mipmaps.
				int texClamp = ((flags & 512) != 0) ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE;
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, texClamp);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, texClamp);

				boundTexture = textureIndex;
				boundFlags = flags;
			} else {
				boundTexture = -1;
				boundFlags = -1;
			}
		}
	}

	private void applyRenderState(int flags) {
		// Identical flags skip all state calls.
		if (flags == currentState)
			return;

		boolean wantCull = (flags & 1) != 0;
		boolean wantDepth = (flags & 2) != 0;
		boolean wantAlpha = (flags & 4) != 0;
		// Bit 8 lowers the alpha cutoff to 0.1 from 0.5. Bit 32 turns blending additive. Bit 64
		// selects smooth shading over flat.
		boolean wantAlphaHigh = (flags & 8) != 0;
		boolean wantBlend = (flags & 16) != 0;
		boolean wantBlendAdd = (flags & 32) != 0;
		boolean wantSmooth = (flags & 64) != 0;
		boolean wantStencilWrite = (flags & 128) != 0;
		boolean wantStencilTest = (flags & 256) != 0;

		// Defaults issued only after a context reset, because bindGl sets currentState to -1.
		if (currentState < 0) {
			// general

			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
			gl.glDisable(GL10.GL_DITHER);
			gl.glDepthFunc(GL10.GL_LESS);
			gl.glFrontFace(GL10.GL_CCW);
			gl.glCullFace(GL10.GL_BACK);
		}

		// capabilities

		setCapability(GL10.GL_CULL_FACE, wantCull);
		setCapability(GL10.GL_DEPTH_TEST, wantDepth);
		setCapability(GL10.GL_ALPHA_TEST, wantAlpha);
		setCapability(GL10.GL_BLEND, wantBlend);
		// Stencil testing is enabled when either stencil bit is set.
		setCapability(GL10.GL_STENCIL_TEST, wantStencilWrite | wantStencilTest);

		// parameters

		if (wantAlpha) {
			gl.glAlphaFunc(GL10.GL_GREATER, wantAlphaHigh ? 0.1f : 0.5f);
		}

		if (wantBlend) {
			// Additive uses (SRC_ALPHA, ONE); otherwise standard alpha blending uses (SRC_ALPHA,
			// ONE_MINUS_SRC_ALPHA).
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, wantBlendAdd ? GL10.GL_ONE : GL10.GL_ONE_MINUS_SRC_ALPHA);
		}

		gl.glShadeModel(wantSmooth ? GL10.GL_SMOOTH : GL10.GL_FLAT);

		// stencil

		if (wantStencilWrite) {
			gl.glStencilFunc(GL10.GL_ALWAYS, 0x00000001, 0x000000ff);
			gl.glStencilOp(GL10.GL_REPLACE, GL10.GL_REPLACE, GL10.GL_REPLACE);
			gl.glStencilMask(0x000000ff);
			gl.glClear(GL10.GL_STENCIL_BUFFER_BIT);
		}

		// Draws only where the stencil holds 1 and leaves it unchanged. When both stencil bits are
		// set, these settings come last and win.
		if (wantStencilTest) {
			gl.glStencilFunc(GL10.GL_EQUAL, 0x00000001, 0x000000ff);
			gl.glStencilOp(GL10.GL_KEEP, GL10.GL_KEEP, GL10.GL_KEEP);
			gl.glStencilMask(0x00000000);
		}

		// Recorded only after every call has been issued, so the next identical request returns
		// early.
		currentState = flags;
	}

	private void setCapability(int capability, boolean enabled) {
		if (enabled)
			gl.glEnable(capability);
		else
			gl.glDisable(capability);
	}

	/**
	 * pointsCount is lineCount, which is two per line.
	 */
	private static native void renderLines(float[] vertices, float[] colors, int pointsCount);

	/**
	 * indexCount is indexPos, six per quad; texCoords is null for untextured batches.
	 */
	private static native void renderTriangles(float[] vertices, float[] colors, int[] texCoords, short[] indices, int indexCount);

}
