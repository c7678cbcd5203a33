/* JNI part of zame.game.engine.graphics.Renderer: hands the batches to the current OpenGL ES 1 context. */
#include <jni.h>
#include <GLES/gl.h>

JNIEXPORT void JNICALL Java_zame_game_engine_graphics_Renderer_renderLines(JNIEnv *env, jclass cls,
	jfloatArray vertices, jfloatArray colors, jint pointsCount)
{
	jfloat *v = (*env)->GetPrimitiveArrayCritical(env, vertices, NULL);
	jfloat *c = (*env)->GetPrimitiveArrayCritical(env, colors, NULL);

	glVertexPointer(2, GL_FLOAT, 0, v);
	glColorPointer(4, GL_FLOAT, 0, c);
	glDrawArrays(GL_LINES, 0, pointsCount);

	(*env)->ReleasePrimitiveArrayCritical(env, colors, c, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, vertices, v, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_zame_game_engine_graphics_Renderer_renderTriangles(JNIEnv *env, jclass cls,
	jfloatArray vertices, jfloatArray colors, jintArray texCoords, jshortArray indices, jint indexCount)
{
	jfloat *v = (*env)->GetPrimitiveArrayCritical(env, vertices, NULL);
	jfloat *c = (*env)->GetPrimitiveArrayCritical(env, colors, NULL);
	jint *t = (texCoords != NULL) ? (*env)->GetPrimitiveArrayCritical(env, texCoords, NULL) : NULL;
	jshort *i = (*env)->GetPrimitiveArrayCritical(env, indices, NULL);

	glVertexPointer(3, GL_FLOAT, 0, v);
	glColorPointer(4, GL_FLOAT, 0, c);
	if (t != NULL)
		glTexCoordPointer(2, GL_FIXED, 0, t);
	glDrawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_SHORT, i);

	(*env)->ReleasePrimitiveArrayCritical(env, indices, i, JNI_ABORT);
	if (t != NULL)
		(*env)->ReleasePrimitiveArrayCritical(env, texCoords, t, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, colors, c, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, vertices, v, JNI_ABORT);
}
