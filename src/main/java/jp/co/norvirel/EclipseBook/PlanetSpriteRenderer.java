/*
 * Turns the ephemeris's body positions into OpenGL ES point sprites, one per body, each textured
 * with a 128 px label image. setup stores the observation time, the sidereal angle and the sprite
 * size. loadTextures then computes the positions, creates the sprites ordered from farthest to
 * nearest and uploads a texture for each. updateSprites moves the sprites as time changes, and
 * drawSprites draws them in list order. loadTextures, drawSprites and PlanetSprite.draw issue GL
 * calls, so they need a current GL context.
 */
package jp.co.norvirel.EclipseBook;

import android.content.Context;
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
import java.util.ArrayList;
import java.util.Iterator;

public class PlanetSpriteRenderer {
   public SphericalMath.RotationMatrix viewMatrix;
   public LunarEphemeris solarSystem;
   public double siderealAngle;
   public double observerLatitude;
   public long timeMillis;
   public final float spriteScale;
   public float spriteSize;
   /**
    * bodyCount covers every index up to Pluto's; textureIds is indexed by body index, not by draw
    * order.
    */
   public final int bodyCount;
   public int[] textureIds;
   public SphericalMath geometry = new SphericalMath();
   public ArrayList sprites = new ArrayList<>();
   /**
    * Pixels per radian used for the label disc sizes in loadTextures.
    */
   public float orbitScale = 300.0F;

   public PlanetSpriteRenderer() {
      this.spriteScale = 1.5F;
      this.spriteSize = 1.5F;
      this.bodyCount = LunarEphemeris.CelestialBody.PLUTO.index() + 1;
      this.textureIds = new int[this.bodyCount];
   }

   /**
    * With recompute false, the sprites are rebuilt from the positions the ephemeris already holds,
    * and true is returned.
    */
   public boolean updateSprites(boolean recompute) {
      boolean computed = true;
      if (recompute) {
         this.solarSystem.setObservation(this.timeMillis, this.siderealAngle, this.observerLatitude);
         computed = this.solarSystem.compute();
      }

      Iterator iterator = this.sprites.iterator();

      while(iterator.hasNext()) {
         PlanetSpriteRenderer.PlanetSprite sprite = (PlanetSpriteRenderer.PlanetSprite)iterator.next();
         // A fresh vertex buffer replaces each sprite's old one, scaled with the current
         // spriteSize.
         sprite.updateVertices(geometry.toPoint3(geometry.sphericalToVector3(this.solarSystem.bodies[sprite.bodyIndex])), (float)this.solarSystem.bodies[sprite.bodyIndex].radius);
      }

      return computed;
   }

   /**
    * Each call appends another full set of sprites and textures. setup must come first, because
    * the sprite vertices read spriteSize.
    */
   public boolean loadTextures(Context context, int language) {
      this.solarSystem.setObservation(this.timeMillis, this.siderealAngle, this.observerLatitude);
      boolean computed = this.solarSystem.compute();
      double[] radiiKm = new double[]{696000.0D, 1737.4D, 2439.7D, 6051.8D, 3397.2D, 71492.0D, 60268.0D};
      int[] minSizes = new int[]{12, 12, 6, 6, 6, 9, 8, 6, 6, 6};
      int[] sizes = new int[LunarEphemeris.CelestialBody.PLUTO.index() + 1];

      int size;
      // Apparent radius in pixels, kept between the minimum and five times the minimum
      for(int body = LunarEphemeris.CelestialBody.SUN.index(); body <= LunarEphemeris.CelestialBody.SATURN.index(); ++body) {
         // For the Sun at 1 AU, atan(696000 / 1.496e8) × 300 ≈ 1.4 truncates to 1, so its minimum
         // is used; bodies past Saturn's index keep size 0.
         size = (int)(Math.atan(radiiKm[body] / (this.solarSystem.bodies[body].radius * 1.4959787E8D)) * this.orbitScale);
         sizes[body] = size;
         if (size < minSizes[body]) {
            sizes[body] = minSizes[body];
         }

         if (sizes[body] > minSizes[body] * 5) {
            sizes[body] = minSizes[body] * 5;
         }
      }

      int[] order = new int[LunarEphemeris.CelestialBody.PLUTO.index() + 1];

      for(int body = LunarEphemeris.CelestialBody.SUN.index(); body <= LunarEphemeris.CelestialBody.PLUTO.index(); ++body) {
         order[body] = LunarEphemeris.CelestialBody.PLUTO.index() - body;
      }

      // Sort bodies from farthest to nearest
      int next;
      for(int current = LunarEphemeris.CelestialBody.SUN.index(); current <= LunarEphemeris.CelestialBody.PLUTO.index(); current = next) {
         next = current + 1;

         int swap;
         // Each pass moves the largest remaining distance into position current, swapping whenever
         // a later entry is strictly farther.
         for(int other = next; other <= LunarEphemeris.CelestialBody.PLUTO.index(); ++other) {
            SphericalMath.SphericalPoint[] positions = this.solarSystem.bodies;
            if (positions[order[current]].radius < positions[order[other]].radius) {
               swap = order[current];
               order[current] = order[other];
               order[other] = swap;
            }
         }
      }

      BackgroundPainter painter = new BackgroundPainter();
      int count = this.bodyCount;
      int[] textures = new int[count];
      // One GL texture name is made per body; textureIds[body] takes textures[body], so a body's
      // texture does not depend on its slot.
      GLES20.glGenTextures(count, textures, 0);

      for(int slot = 0; slot < this.bodyCount; ++slot) {
         int moonIndex = LunarEphemeris.CelestialBody.MOON.index();
         int body = order[slot];
         SphericalMath.Point3 position = geometry.toPoint3(geometry.sphericalToVector3(this.solarSystem.bodies[body]));
         float distance = (float)this.solarSystem.bodies[body].radius;
         // Sprites are added farthest first, which is the order in which drawSprites draws them.
         this.sprites.add(new PlanetSpriteRenderer.PlanetSprite(position, distance, body));
         this.textureIds[body] = textures[body];
         Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(bitmap);
         Paint paint = new Paint();
         paint.setAntiAlias(true);
         paint.setTextSize(16.0F);
         paint.setColor(Color.LTGRAY);
         LunarEphemeris.CelestialBody celestialBody = LunarEphemeris.CelestialBody.fromIndex(body);
         int radius;
         // Bodies after the Moon's index use their full size as the disc radius, and the Sun and
         // Moon use half; the label starts that far right of the 64 px centre, at baseline 60.
         if (body > moonIndex) {
            radius = sizes[body];
         } else {
            radius = sizes[body] / 2;
         }

         canvas.drawText(celestialBody.displayName(language), radius + 64, 60.0F, paint);
         // The Sun and Moon get only a label; every other body also gets a disc drawn at the
         // centre.
         if (body != LunarEphemeris.CelestialBody.SUN.index() && body != moonIndex) {
            painter.drawPlanet(canvas, paint, celestialBody, 64, 64, radius, 3.1415927F, 0.5F, this.solarSystem.iconStyle, 1.0F);
         }

         // The linear min filter makes the texture complete without mipmaps.
         GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[body]);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
         // texImage2D copies the pixels to GL, so the bitmap can be recycled right away.
         GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
         bitmap.recycle();
      }

      return computed;
   }

   public void drawSprites(GlProgram.GlProgramHandles handles, float scale, boolean skipInner) {
      Iterator iterator = this.sprites.iterator();

      while(true) {
         PlanetSpriteRenderer.PlanetSprite sprite;
         // When skipInner is set, sprites whose bodyIndex is 0 or 1 are skipped; the method
         // returns once the list is exhausted.
         do {
            if (!iterator.hasNext()) {
               return;
            }

            sprite = (PlanetSpriteRenderer.PlanetSprite)iterator.next();
         } while(skipInner && sprite.bodyIndex <= 1);

         sprite.draw(handles, scale);
      }
   }

   public void setup(SphericalMath.RotationMatrix viewMatrix, LunarEphemeris ephemeris, long timeMillis, double sidereal, double latitude, float scale) {
      this.viewMatrix = viewMatrix;
      this.solarSystem = ephemeris;
      this.timeMillis = timeMillis;
      this.siderealAngle = sidereal;
      this.observerLatitude = latitude;
      // spriteSize becomes 1.5 times scale, e.g. 3 for a scale of 2, and scales every vertex built
      // afterwards.
      this.spriteSize = this.spriteScale * scale;
   }

   public class PlanetSprite {
      public FloatBuffer vertexBuffer;
      public int bodyIndex;

      public PlanetSprite(SphericalMath.Point3 position, float distance, int bodyIndex) {
         this.bodyIndex = bodyIndex;
         // 12 bytes hold one float triple in native order for GL, stored as (−x, z, y) and each
         // multiplied by spriteSize + distance / 30; for example, 1.5 + 30 / 30 = 2.5.
         ByteBuffer buffer = ByteBuffer.allocateDirect(12);
         buffer.order(ByteOrder.nativeOrder());
         this.vertexBuffer = buffer.asFloatBuffer();
         this.vertexBuffer.put(-position.x * (spriteSize + distance / 30.0F));
         this.vertexBuffer.put(position.z * (spriteSize + distance / 30.0F));
         this.vertexBuffer.put(position.y * (spriteSize + distance / 30.0F));
         ((Buffer)this.vertexBuffer).position(0);
      }

      public void draw(GlProgram.GlProgramHandles handles, float scale) {
         // Uses texture unit 0, matched by the sampler uniform set to 0.
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[this.bodyIndex]);
         GLES20.glUniform1i(handles.textureHandle, 0);
         // pointSizeHandle receives 170 × scale, e.g. 255 for a scale of 1.5; the rewound buffer
         // supplies the one point that is drawn.
         GLES20.glUniform1f(handles.pointSizeHandle, scale * 170.0F);
         GLES20.glVertexAttribPointer(handles.positionHandle, 3, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
         GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
      }

      public void updateVertices(SphericalMath.Point3 position, float distance) {
         // Uses the same layout and scaling as the constructor, in a new direct buffer.
         ByteBuffer buffer = ByteBuffer.allocateDirect(12);
         buffer.order(ByteOrder.nativeOrder());
         this.vertexBuffer = buffer.asFloatBuffer();
         this.vertexBuffer.put(-position.x * (spriteSize + distance / 30.0F));
         this.vertexBuffer.put(position.z * (spriteSize + distance / 30.0F));
         this.vertexBuffer.put(position.y * (spriteSize + distance / 30.0F));
         ((Buffer)this.vertexBuffer).position(0);
      }
   }
}
