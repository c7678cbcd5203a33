/*
 * Checks how Renderer drives GL state, with HostGl recording each call as text. A batch sets cull,
 * depth, alpha test, blending, shading, stencil and texture state from its flag bits, and sends
 * any of these, or a texture binding, only when it differs from the last batch. The render target
 * uses a framebuffer object when the extension is listed and the status is complete; otherwise it
 * copies the screen into a texture. setUp sets both reported values before initialize, and later
 * steps change them and call initialize again.
 */
package zame.game.engine.graphics;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL11ExtensionPack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gl.HostGl;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {
	private final Renderer renderer = new Renderer();

	@Before
	public void setUp() {
		HostGl.extensions = "GL_OES_framebuffer_object";
		HostGl.framebufferStatus = GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES;
		renderer.initialize(HostGl.create());
	}

	private List<String> draw(int flags, int texture) {
		HostGl.calls.clear();
		// Each draw starts a new batch with one quad. The log is copied because the next draw
		// clears it.
		renderer.resetBatch();
		renderer.placeQuad0(1);
		renderer.drawBatch(flags, texture);
		return new ArrayList<>(HostGl.calls);
	}

	@Test
	public void batchesSetTheirRenderStateAndTextureOnlyWhenChanged() {
		List<String> calls = draw(1 | 2 | 4 | 16 | 64, 2);
		assertTrue(calls.containsAll(Arrays.asList("glTexEnvf(8960, 8704, 8448.0)", "glEnable(2884)", "glEnable(2929)",
			"glAlphaFunc(516, 0.5)", "glBlendFunc(770, 771)", "glShadeModel(7425)", "glBindTexture(3553, 3)",
			"glTexParameterf(3553, 10242, 33071.0)")));
		// The same draw again sends only the client arrays and the texture enable: no state calls
		// and no binding.
		assertEquals(Arrays.asList("glEnableClientState(32884)", "glEnableClientState(32886)", "glEnable(3553)",
			"glEnableClientState(32888)"), draw(1 | 2 | 4 | 16 | 64, 2));

		calls = draw(4 | 8 | 16 | 32 | 128 | 512, 2);
		assertTrue(calls.containsAll(Arrays.asList("glDisable(2884)", "glAlphaFunc(516, 0.1)", "glBlendFunc(770, 1)",
			"glShadeModel(7424)", "glClear(1024)", "glTexParameterf(3553, 10242, 10497.0)")));
		// The texture environment set by the first draw is not sent again.
		assertFalse(calls.contains("glTexEnvf(8960, 8704, 8448.0)"));

		// Untextured: no binding, and the texture cache is forgotten.
		calls = draw(256, -1);
		assertTrue(calls.containsAll(Arrays.asList("glStencilFunc(514, 1, 255)", "glDisable(3553)")));
		assertFalse(calls.stream().anyMatch(c -> c.startsWith("glBindTexture")));
		// After an untextured batch the texture cache is forgotten, so the same texture is bound
		// again.
		assertTrue(draw(256, 2).contains("glBindTexture(3553, 3)"));
	}

	@Test
	public void renderTargetWithFramebufferOrCopyFallback() {
		renderer.setupRenderTarget();
		// A complete framebuffer gives a 512 target.
		assertEquals(512, renderer.getRenderTargetSize());
		HostGl.calls.clear();
		renderer.beginRenderTarget();
		renderer.captureFrame(512, 512);
		// Draws into the framebuffer, unbinds it and clears the screen; nothing is copied.
		assertEquals(Arrays.asList("glBindFramebufferOES(36160, 1)", "glClear(17664)", "glBindFramebufferOES(36160, 0)",
			"glClear(17664)"), HostGl.calls);

		// With a status that is not complete, the target falls back to 256 and a copy path.
		HostGl.framebufferStatus = 0;
		renderer.initialize(HostGl.create());
		renderer.setupRenderTarget();
		assertEquals(256, renderer.getRenderTargetSize());
		// the incomplete framebuffer is unbound and deleted
		assertEquals(Arrays.asList("glBindFramebufferOES(36160, 0)", "glDeleteFramebuffersOES(1, int[], 0)",
			"glDeleteRenderbuffersOES(1, int[], 0)"), HostGl.calls.subList(HostGl.calls.size() - 3, HostGl.calls.size()));
		HostGl.calls.clear();
		renderer.beginRenderTarget();
		renderer.captureFrame(256, 256);
		// The copy path clears, binds the target texture and copies 256x256 from the screen.
		assertEquals(Arrays.asList("glClear(17664)", "glBindTexture(3553, 40)", "glCopyTexImage2D(3553, 0, 6407, 0, 0, 256, 256, 0)"),
			HostGl.calls);

		// The extension name must match exactly; a longer name with the same start counts as
		// absent, and setup makes no GL calls at all.
		HostGl.extensions = "GL_OES_framebuffer_object_x";
		renderer.initialize(HostGl.create());
		HostGl.calls.clear();
		renderer.setupRenderTarget();
		assertTrue(HostGl.calls.isEmpty());
	}
}
