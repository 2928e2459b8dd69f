/*
 * Draws one body, or the series of its positions held by a LunarEphemeris, as textured squares on
 * the chart sphere, with a time label beside each position. updateSystem sets the zoom;
 * computeVisible then stores the view values and has the inner OrbitMesh rebuild vertex,
 * texture-coordinate and label buffers for every entry, reading this object's fields as shared
 * state. createPlanetTexture and createLabelTexture make the GL textures, and drawMeshes and
 * drawLabels bind them with those buffers. Entries are addressed by index into fixed arrays of 50
 * slots.
 */
package jp.co.norvirel.EclipseBook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class PlanetPathRenderer {

    public final float maxScale = 1.5f; // スケール係数
    /**
     * Radius of the sphere that quads and labels sit on before buildMesh adds a body's radius
     * term; updateSystem sets it to maxScale * zoom.
     */
    public float zoomScale = 1.5f;
    public int textureId = 0;
    /**
     * One GL texture name per entry index; 0 means that slot has none yet.
     */
    public int[] labelTextures;
    public float zoom = 1.0f; // ズーム係数
    public final int textureSize = 512; // テクスチャサイズ
    /**
     * Set by updateLabelStep from the middle entry's hour and read by buildMesh; it stays 0 until
     * computeVisible runs with entries.
     */
    public int labelStep;
    public int planetIndex;
    public boolean showGround;
    // 球体の向きとオフセット
    public float offsetY;
    /**
     * Hold the fovLimit and effectiveFov passed to computeVisible; buildMesh uses their ratio to
     * size the quads.
     */
    public float offsetX;
    public SphericalMath orbitModel = new SphericalMath();
    public LunarEphemeris system;
    public OrbitMesh meshes = new OrbitMesh();

    public PlanetPathRenderer(int planetIndex, LunarEphemeris system) {
        this.planetIndex = planetIndex;
        this.system = system;
        // All per-index arrays hold 50 entries, so system.count must not exceed 50.
        labelTextures = new int[50];
    }

    /**
     * Stores the view values first because buildMesh reads them from the fields, then builds every
     * entry's quad; buildMesh reports true when the body's angular radius exceeds the quad's
     * minimum size.
     */
    public boolean computeVisible(boolean showGround, float fovLimit, float effectiveFov) {
        // 球体の向きとオフセット
        this.showGround = showGround;
        this.offsetX = fovLimit;
        this.offsetY = effectiveFov;

        float angle = computeAngle(planetIndex);
        float lunarAngle = computeAngle(LunarEphemeris.CelestialBody.MOON.index());
        // The planet's apparent size relative to the Moon; buildMesh scales the mesh and the label
        // offsets by it.
        float ratio = angle / lunarAngle;

        boolean ret = true;
        // With entries, each path position in framePositions gets its own quad at its index; with
        // none, only slot 0 is built, from the body's current position.
        if (0 < system.count) {
            updateLabelStep();
            for (int i = 0; i < system.count; i++) {
                // Only the result for the last orbit entry is returned.
                ret = meshes.buildMesh(system.framePositions[planetIndex][i], i, angle, ratio);
            }
        } else {
            ret = meshes.buildMesh(system.bodies[planetIndex], 0, angle, ratio);
        }
        return ret;
    }

    /**
     * Looks up the body's radius in km by index (0 Sun to 6 Saturn; a larger index throws),
     * converts its distance from AU to km and returns the angular radius in radians. Example: a
     * Moon distance of 0.00257 AU is about 384,466 km, so atan2(1737.4, 384466) is about 0.0045
     * rad.
     */
    public final float computeAngle(int index) {
        double kPlanetRadii[] = new double[]{
                // km
                696000.0,  // 太陽
                1737.4,    // 月
                2439.7,   // 水星
                6051.8,   // 金星
                3397.2,   // 火星
                71492.0,  // 木星
                60268.0};// 土星

        // 距離(AU)をkmに換算して視半径を求める
        return (float) Math.atan2(kPlanetRadii[index], (system.bodies[index].radius * 1.4959787E08));
    }

    /**
     * Example: a middle label of "09:30" gives hour 9 and step 3, which moves labels toward lower
     * longitude; "14:05" gives hour 14 and step 2.
     */
    public final void updateLabelStep() {
        // The middle entry of names must begin with an integer hour before a ':', or parseInt
        // throws.
        String hms[] = system.labels[system.count / 2].split(":");
        int hour = Integer.parseInt(hms[0]);
        if (hour <= 10) {
            labelStep = 3;
        } else if (hour <= 13) {
            labelStep = 2;
        } else {
            labelStep = 2;
        }
    }

    /**
     * Must run on the GL thread while a context is current. Each call replaces the earlier
     * textures.
     */
    public void createPlanetTexture() {
        // GL texture names start at 1, so 0 means no texture has been created yet.
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // Builds slot 0 at ratio 1 while the texture is made, so drawMeshes has a vertex buffer
        // for slot 0 even before computeVisible; the next computeVisible replaces it.
        meshes.buildMesh(system.bodies[planetIndex], 0, computeAngle(planetIndex), 1.0f);

        // The body image is drawn into a textureSize-square bitmap; the three 256 values passed
        // below equal half of that size.
        Bitmap bitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        // 天体の画像を描画
        BackgroundPainter painter = new BackgroundPainter();
        painter.drawBackground(canvas, paint, 256, 256, 256);

        // 画像からテクスチャを作成
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The default minification filter uses mipmaps, which are never generated here; without
        // LINEAR the texture would be incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // texImage2D has already copied the pixels to GL, so the bitmap can be freed.
        bitmap.recycle();

        // Label textures are made only for path entries, one per index, and the index must stay
        // below the 50 slots of labelTextures.
        if (0 < system.count) {
            for (int i = 0; i < system.count; i++) {
                createLabelTexture(i);
            }
        }
    }

    // ラベルのテクスチャを作成 文字列を画像化し、OpenGLのテクスチャとして使用
    public void createLabelTexture(int index) {
        // Deletes an earlier texture in this slot so repeated calls do not leave GL names behind.
        if (labelTextures[index] > 0) {
            GLES20.glDeleteTextures(1, new int[]{labelTextures[index]}, 0);
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        labelTextures[index] = textures[0];

        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(16);
        paint.setColor(Color.YELLOW);
        // With the default left alignment, the text starts at the centre, with its baseline 4 px
        // above the middle.
        canvas.drawText(system.labels[index], 128 / 2, 128 / 2 - 4, paint);

        // 画像からテクスチャを作成
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, labelTextures[index]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
    }

    /**
     * 惑星のメッシュを描画するメソッド
     *
     * @param programHandles GLプログラムのハンドル
     */
    public void drawMeshes(GlProgram.GlProgramHandles programHandles) {
        // Every entry shares the one body texture; slots without a built vertex buffer are skipped
        // inside drawPlanet.
        if (0 < system.count) {
            for (int i = 0; i < system.count; i++) {
                meshes.drawPlanet(programHandles, textureId, i);
            }
        } else {
            meshes.drawPlanet(programHandles, textureId, 0);
        }
    }

    // ラベルをズームに応じて交互に表示
    public void drawLabels(GlProgram.GlProgramHandles programHandles, float scale, float zoom) {
        // Example: 7 entries give evenCount 3, which is odd, so labels 1, 3 and 5 show between
        // zooms 4 and 8; 8 entries give evenCount 4, so labels 0, 2, 4 and 6 show. The zoom
        // argument is used here, not the zoom field.
        if (0 < system.count) {
            // 交互表示
            int evenCount = system.count / 2;
            // The parity chosen here always includes index count/2, so the middle label is shown
            // in alternate mode.
            boolean evenFlag = (evenCount & 0x01) == 0;
            for (int i = 0; i < system.count; i++) {
                boolean visible = false;
                if (evenFlag) {
                    visible = (i & 0x01) == 0;
                } else {
                    visible = (i & 0x01) > 0;
                }
                // Below zoom 4 every label is hidden; above zoom 8 every label is shown; in
                // between, alternate labels are shown.
                if (zoom < 4.0f) {
                    visible = false;
                }
                if (zoom > 8.0f) {
                    visible = true;
                }
                if (visible) {
                    meshes.drawLabel(programHandles, scale, i);
                }
            }
        }
    }

    // 表示対象とズームを設定
    public void updateSystem(LunarEphemeris system, float zoom) {
        // Must come before computeVisible for a new zoom to reach the meshes, because buildMesh
        // reads zoom and zoomScale from these fields.
        this.system = system;
        this.zoom = zoom;
        this.zoomScale = maxScale * zoom;
    }

    /**
     * Holds each entry's quad, texture coordinates and label point in slots by index, and reads
     * the outer renderer's offsets, zoom, showGround, labelStep and system.
     */
    public class OrbitMesh {
        public FloatBuffer[] texCoordBuffers;
        public FloatBuffer[] vertexBuffers;
        public FloatBuffer[] labelBuffers;
        public int vertexCount;

        public OrbitMesh() {
            vertexBuffers = new FloatBuffer[50];
            texCoordBuffers = new FloatBuffer[50];
            labelBuffers = new FloatBuffer[50];
        }

        //  天体の長方形メッシュを生成する
        //  グローバル変数を使用
        //  指定されたインデックスに頂点座標、テクスチャ座標、ラベル座標を保存
        public boolean buildMesh(SphericalMath.SphericalPoint pnt, int index, float planetAngleRadii, float focaleRatio) {
            float vertices[] = new float[3 * 4]; // x, y, z
            float texCoords[] = new float[2 * 4]; // u, v

            // offsetX must be non-zero, or this becomes infinite or NaN.
            float heightRatio = (0.4f * offsetY) / offsetX; // 縦／横比率
            // Example: effectiveFov 60 and fovLimit 90 give heightRatio 24/90, about 0.267; with
            // focaleRatio 1 and zoom 2, dx is about 0.133.
            float dx = heightRatio * focaleRatio / zoom;

            // Example: zoom 2 gives zoomScale 3.0, and a size of 15 adds 0.5, so scale is 3.5.
            float scale = zoomScale + (float) pnt.radius / 30.0f;

            // Converts scale * dx from degrees to radians so it can be compared with
            // planetAngleRadii.
            float diameter = (float) (scale * 2.0 * Math.PI / 360.0 * dx); // 直径をメッシュ角度に変換
            boolean visible;
            // Beyond this check, the true angular radius is kept in all cases except showGround
            // mode, where the computed minimum size is used instead.
            if (planetAngleRadii > diameter) {
                diameter = planetAngleRadii;
                visible = true;
            } else {
                if (!showGround) {
                    diameter = planetAngleRadii;
                }
                visible = false;
            }

            // The corner order top-left, top-right, bottom-left, bottom-right forms two triangles
            // for GL_TRIANGLE_STRIP.
            float cornerX[] = {-diameter, diameter, -diameter, diameter};
            float cornerY[] = {diameter, diameter, -diameter, -diameter};
            int n = 0;
            int t = 0;
            // 長方形（メッシュ）を構成する頂点
            for (int i = 0; i < 4; i++) {
                // The centre is fetched again for each corner so one corner's offsets never carry
                // into the next; latitude must stay off ±π/2, where the cosine below is zero.
                SphericalMath.Vector3 pntDiff = orbitModel.sphericalToVector3(pnt); // 中心点の角度座標を取得
                pntDiff.longitude += cornerX[i] / Math.cos(pntDiff.latitude); // 角の位置へずらす
                // The east-west offset grows as 1/cos(latitude), so the quad is square on the sky.
                pntDiff.latitude += cornerY[i];

                SphericalMath.Point3 p = orbitModel.toPoint3(pntDiff); // 角度座標->直交座標(x,y,z)に変換
                // Same (-x, z, y) axis order as StarFieldRenderer.vertex, but pushed out to radius
                // scale instead of the unit sphere.
                vertices[n++] = -p.x * scale;         // Xを反転
                vertices[n++] = p.z * scale;
                vertices[n++] = p.y * scale;

                // u is 1 on the left edge, matching the X negation below, so the image is not
                // mirrored.
                texCoords[t++] = (cornerX[i] < 0.0f) ? 1.0f : 0;
                texCoords[t++] = (cornerY[i] > 0.0f) ? 1.0f : 0;

            }

            // glVertexAttribPointer reads these direct, native-order buffers from client memory;
            // the position is reset to 0 afterwards because put leaves it at the end.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder());
            vertexBuffers[index] = byteBuffer.asFloatBuffer();
            vertexBuffers[index].put(vertices);
            ((Buffer) vertexBuffers[index]).position(0);
            // Always 4; this value is shared by every index.
            vertexCount = n / 3;
            byteBuffer = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder());
            texCoordBuffers[index] = byteBuffer.asFloatBuffer();
            texCoordBuffers[index].put(texCoords);
            ((Buffer) texCoordBuffers[index]).position(0);

            // ラベルの表示
            if (system.count > 0) {
                SphericalMath.Vector3 pntDiff = orbitModel.sphericalToVector3(pnt);
                // 0 and 1 move the label north or south; 2 and 3 move it along longitude.
                // updateLabelStep only ever sets 2 or 3.
                if (labelStep == 0) {            // 北
                    // The shift is 0.008 * focaleRatio radians; e.g. a ratio of 0.5 moves the
                    // label 0.004 rad.
                    pntDiff.latitude += 0.008f * focaleRatio;
                } else if (labelStep == 1) {       // 南
                    pntDiff.latitude -= 0.008f * focaleRatio;
                } else if (labelStep == 2) {
                    pntDiff.longitude += 0.008f * focaleRatio;
                } else if (labelStep == 3) {
                    pntDiff.longitude -= 0.008f * focaleRatio;
                }

                SphericalMath.Point3 p = orbitModel.toPoint3(pntDiff);

                // ラベルのバッファを作成
                ByteBuffer labelBuffer = ByteBuffer.allocateDirect(3 * 4);
                labelBuffer.order(ByteOrder.nativeOrder());
                labelBuffers[index] = labelBuffer.asFloatBuffer();
                labelBuffers[index].put(-p.x * scale);
                labelBuffers[index].put(p.z * scale);
                labelBuffers[index].put(p.y * scale);
                ((Buffer) labelBuffers[index]).position(0);
            }

            return visible;
        }


        /**
         * Skips slots never built; otherwise draws vertexCount corners as a triangle strip with
         * unit 0 bound to the given texture.
         */
        public void drawPlanet(GlProgram.GlProgramHandles programHandles, int textureId, int index) {
            // 天体の描画（テクスチャマッピング）
            if (vertexBuffers[index] != null) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(programHandles.textureHandle, 0);

                // テクスチャ座標バッファをシェーダーに設定
                GLES20.glVertexAttribPointer(programHandles.coordLocation, 2,
                        GLES20.GL_FLOAT, false, 0, texCoordBuffers[index]);

                // 頂点バッファをシェーダーに設定
                GLES20.glVertexAttribPointer(programHandles.positionHandle, 3,
                        GLES20.GL_FLOAT, false, 0, vertexBuffers[index]);

                // 長方形の描画（テクスチャマッピング）
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
            }
        }

        /**
         * Needs labelBuffers[index] and labelTextures[index] to be made beforehand; e.g. a scale
         * of 1 gives a 170 px point.
         */
        public void drawLabel(GlProgram.GlProgramHandles programHandles, float scale, int index) {

            // ラベルの描画（テクスチャマッピング）
            if (system.count > 0) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, labelTextures[index]);
                GLES20.glUniform1i(programHandles.textureHandle, 0);
                // The label is drawn as one textured point whose size grows with scale.
                GLES20.glUniform1f(programHandles.pointSizeHandle, 170f * scale);
                // 頂点バッファをシェーダーに設定
                GLES20.glVertexAttribPointer(programHandles.positionHandle, 3,
                        GLES20.GL_FLOAT, false, 0, labelBuffers[index]);
                // ラベルを点として描画
                GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
            }
        }
    }
}
