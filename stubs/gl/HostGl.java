// Stand-in for a device's OpenGL ES 1 context (GL10 + GL11ExtensionPack), as a GL thread hands it
// to a renderer: it draws nothing, and records what it was asked to do.
package gl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public final class HostGl {
	/** Extensions that glGetString(GL_EXTENSIONS) reports. */
	public static String extensions = "GL_OES_framebuffer_object";
	/** What glCheckFramebufferStatusOES answers. */
	public static int framebufferStatus = GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES;
	/** Every call in order, as "name(arg, ...)". */
	public static final List<String> calls = new ArrayList<>();

	public static GL10 create() {
		calls.clear();
		return (GL10)Proxy.newProxyInstance(HostGl.class.getClassLoader(), new Class<?>[] {GL10.class, GL11ExtensionPack.class},
			(proxy, method, args) -> {
				StringBuilder call = new StringBuilder(method.getName()).append('(');
				for (int i = 0; args != null && i < args.length; i++) {
					call.append(i > 0 ? ", " : "").append(args[i] instanceof int[] ? "int[]" : String.valueOf(args[i]));
				}
				calls.add(call.append(')').toString());
				switch (method.getName()) {
					case "glGetString":
						// Every name, GL_VERSION too, gets the extension string here; real GL
						// answers each name apart.
						return extensions;
					case "glCheckFramebufferStatusOES":
						return framebufferStatus;
					case "glGenTextures":
					case "glGenFramebuffersOES":
					case "glGenRenderbuffersOES":
						int[] names = (int[])args[1];
						for (int i = 0; i < (Integer)args[0]; i++) {
							// Names restart at 1 each call, so repeated calls reuse names; real GL
							// gives only unused ones.
							names[(Integer)args[2] + i] = i + 1;
						}
						return null;
				}
				Class<?> type = method.getReturnType();
				return (type == int.class) ? (Object)0 : (type == boolean.class) ? (Object)false : null;
			});
	}

	/** How often each call was made, in the order first made. */
	public static Map<String, Integer> counts() {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (String call : calls) {
			counts.merge(call.substring(0, call.indexOf('(')), 1, Integer::sum);
		}
		return counts;
	}
}
