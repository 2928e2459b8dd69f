/*
 * Builds and draws a flat compass for an OpenGL ES 2.0 scene. It has a 24-vertex ring of radius
 * 0.8 in the y = 0 plane and eight text labels placed on that ring every 45 degrees. The ring's
 * vertex buffer is filled in the constructor without any GL call. loadLabelTextures creates the
 * label textures, so it must run on the thread with a current GL context before drawLabels. Both
 * draw methods take the handles of the shader program in use and feed it through them: the
 * position attribute, plus the texture sampler and point size for labels.
 */
package jp.co.norvirel.EclipseBook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

// コンパスを描画するためのクラスをつくります
public class CompassRenderer {
	// 方位磁針のラベルを保持するリスト
	public ArrayList directionLabels;

	/**
	 * Created once per renderer and reused by every drawHorizon call.
	 */
	public HorizonRing horizonRing;

	// 方位磁針となる円の半径
	public final float radius = 0.8f;
	
	public CompassRenderer() {
		// 方位ラベルのリストを初期化
		directionLabels = new ArrayList();

		// 円を知面の位置に表示するために、Y座標を全て0にした点列を準備
		horizonRing = new HorizonRing();
	}
	
	// テクスチャを読み込みます
	public void loadLabelTextures(int langIndex) {
        // Row 0 is Japanese and row 1 is English, and langIndex picks the row, so only 0 or 1 is
        // valid. Both rows list the eight directions in the same order, which must match the
        // 45-degree steps below.
        final String[][] compassLabels = {
        		{ "南", "南西", "西", "北西", "北", "北東", "東", "南東"},
        		{ "S", "SW", "W", "NW", "N", "NE", "E", "SE"} };		// S, SW, W, NW, N, NE, E, SEの順
		
		// ラベルの数だけテクスチャを生成
        String[] arry = compassLabels[langIndex];
        int[] compassLabelTextureHandles = new int[arry.length];
        // All texture names are generated up front, so entry i of this array pairs with label i in
        // the loop.
        GLES20.glGenTextures( compassLabelTextureHandles.length, compassLabelTextureHandles, 0 );

        for (int i = 0; i < compassLabels[langIndex].length; i++) {
            // Angle i × 45 places label i on the ring: i = 0 lands at (0.8, 0, 0) and i = 2 (90
            // degrees) at (0, 0, 0.8). Each call appends eight more labels to directionLabels, and
            // nothing here clears the list.
            final int compassAngle = i * 45;    // 45°ごと

            // ラベルごとに表示される位置を準備
            float[] points = new float[] {
              radius * (float) Math.cos(Math.toRadians(compassAngle)),
              0f,
              radius * (float) Math.sin(Math.toRadians(compassAngle))
            };

            // ラベルごとに番号とラベルの表示位置をディレクションリストに追加
            directionLabels.add( new DirectionLabel(compassLabelTextureHandles[i], points) );
            
        	// Each label is drawn into its own 128 by 128 ARGB bitmap, which becomes that label's
        	// texture image.
        	int width = 128;
        	int height = 128;
    		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
    		Canvas canvas = new Canvas(bitmap);
    		
            Paint p = new Paint();
            p.setTextSize(28);	//フォントサイズ設定
            p.setAntiAlias(true);
            p.setColor(Color.rgb(120,200,200));
            
            float w = p.measureText(compassLabels[langIndex][i]);
            // Centres the text horizontally. A 48 px wide label gives x = (128 - 48) / 2 = 40. The
            // baseline is fixed at y = 100, near the bottom.
            float x = (width - w)/2;
            canvas.drawText(compassLabels[langIndex][i],x, 100, p);

            // Alignment 1 makes GL read the uploaded rows with no padding assumption.
            GLES20.glPixelStorei( GLES20.GL_UNPACK_ALIGNMENT, 1 );

            // 名前付きテクスチャの割り当て
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, compassLabelTextureHandles[i] );

            // テクスチャパラメータの指定
            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );

            // テクスチャ画像の割り当て
            GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bitmap, 0 );
            
            // このあとは使わない
            bitmap.recycle();

        }
	}

	// 地平線の円
	public class HorizonRing {
		// 円の頂点数
		public final int vertexCount = 24;
		public FloatBuffer vertices;
		public HorizonRing() {
		    final int floatCount = vertexCount * 3;
			// 24点を円形に作ってみましょう
			float[] points = new float[floatCount];
			int pt = 0;
		    for( int i =0; i < vertexCount; i++ ) {
            	// This is integer arithmetic. 360 / 24 = 15, so a runs 0, 15, …, 345 exactly, but
            	// a vertexCount that does not divide 360 would truncate each step.
            	double a = i * 360 / vertexCount;

		        points[pt++] = radius * (float)Math.cos( Math.toRadians( a ) );
		        points[pt++] = 0f;
		        points[pt++] = radius * (float)Math.sin( Math.toRadians( a ) );
		      }
			// 24 vertices × 3 floats × 4 bytes = 288 bytes, direct and in native byte order so GL
			// can read the buffer outside the Java heap.
			ByteBuffer byteBuf = ByteBuffer.allocateDirect( floatCount * 4 );
			byteBuf.order( ByteOrder.nativeOrder() );
			vertices = byteBuf.asFloatBuffer();
			vertices.put( points );
			// put leaves the position at the end, and rewinding makes glVertexAttribPointer read
			// from the first vertex.
			vertices.position( 0 );
		}

		public void draw(GlProgram.GlProgramHandles h) {
		  GLES20.glVertexAttribPointer( h.positionHandle, 3,
                  GLES20.GL_FLOAT, false, 0, vertices );

		  GLES20.glLineWidth(1.0f);
		  // LINE_LOOP joins vertex 23 back to vertex 0, which closes the circle without storing a
		  // repeated point.
		  GLES20.glDrawArrays( GLES20.GL_LINE_LOOP, 0, vertexCount );
		}
	}
	
	// 方位ラベル
	public class DirectionLabel {
		public FloatBuffer vertices;

		public int textureId;

		// テクスチャIDと表示位置を設定
		public DirectionLabel( int id, float[] points ) {
			textureId = id;

			// 12 bytes hold exactly the three floats of one position, so points must have exactly
			// three entries.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect( 12 );
			byteBuffer.order( ByteOrder.nativeOrder() );
			vertices = byteBuffer.asFloatBuffer();
			vertices.put( points );
			vertices.position( 0 );
			
		}

		// GL_POINTを使ってテクスチャで表示
		public void draw(GlProgram.GlProgramHandles h, float scale) {
			GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textureId );
			// The sampler uniform is given unit 0 to match the texture just bound to GL_TEXTURE0.
			GLES20.glUniform1i( h.textureHandle, 0 );

			// ラベルは拡大率に応じて拡大してみましょう
			// 大きい値なら、拡大率100%以上になります
			GLES20.glUniform1f( h.pointSizeHandle, scale * 100f );

			GLES20.glVertexAttribPointer( h.positionHandle, 3, GLES20.GL_FLOAT, false,
					0, vertices );
			// Draws a single point whose size comes from the uniform set above; scale 1.5 gives a
			// size of 150.
			GLES20.glDrawArrays( GLES20.GL_POINTS, 0, 1 );
		}
	}

	// ラベルを描画する
	public void drawLabels(GlProgram.GlProgramHandles h, float scale) {
		// The list is raw, so each element is cast, and anything other than a DirectionLabel in it
		// would throw here.
		for (Object label: directionLabels)
		    ((DirectionLabel) label).draw(h, scale);
	}

	public void drawHorizon(GlProgram.GlProgramHandles h) {
		horizonRing.draw(h);
	}
}
