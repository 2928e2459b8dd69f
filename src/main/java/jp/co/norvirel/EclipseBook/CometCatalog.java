/*
 * Holds a fixed catalogue of four comets and one satellite, which loadCatalog builds in memory.
 * Each Comet turns its calendar perihelion date into a Modified Julian Day through the enclosing
 * catalogue's modifiedJulianDay, and turns its angles from degrees into radians. OrbitElements
 * keeps its numbers exactly as given. Both element types are inner classes, so creating either one
 * needs a CometCatalog instance, and both can be copied with clone.
 */
package jp.co.norvirel.EclipseBook;

import java.util.ArrayList;
import java.util.List;

public abstract class CometCatalog {
   public List comets = new ArrayList<>();
   public List satellites = new ArrayList<>();
   public String label = "";

   // Modified Julian Day of the given calendar date
   public long modifiedJulianDay(int year, int month, int day) {
      // January and February count as months 13 and 14 of the previous year, so February and its
      // leap day come last in the month count.
      int y = year;
      if (month <= 2) {
         y = year - 1;
         month += 12;
      }

      // Example for January 2015 with day 0: y is 2014 and month is 13, so the sum is 735613 + 5 −
      // 20 + 336 − 678912 = 57022, and day 30 would give 57052.
      return (int)(365.25D * y) + y / 400 - y / 100 + (int)((month - 2) * 30.59D) - 678912 + day;
   }

   /**
    * Both lists are cleared before they are refilled, so repeated calls leave four comets and one
    * satellite instead of adding copies.
    */
   public void loadCatalog() {
      if (this.comets.size() > 0) {
         this.comets.clear();
      }

      this.comets.add(new CometCatalog.Comet(2015, 1, 30.07093D, 12.39424D, 94.9764D, 80.30202D, 1.2903814D, 0.9977859D, "C/2014Q2", "Lovejoy", "\u30e9\u30d6\u30b8\u30e7\u30a4\u5f57\u661f", "2015/01/15 20:30", "2015/01/01 06:00"));
      this.comets.add(new CometCatalog.Comet(2015, 11, 15.71514D, 340.36103D, 186.14482D, 148.87844D, 0.8229278D, 1.0003185D, "C/2013US10", "Catalina", "\u30ab\u30bf\u30ea\u30ca\u5f57\u661f", "2015/11/24 04:00", "2015/11/15 06:00"));
      this.comets.add(new CometCatalog.Comet(2015, 7, 6.51506D, 120.05588D, 8.75977D, 43.11142D, 0.3145379D, 0.9997008D, "C/2014Q1", "PanSTARRS", "\u30d1\u30f3\u30b9\u30bf\u30fc\u30ba\u5f57\u661f", "2015/07/10 20:30", "2015/07/01 06:00"));
      this.comets.add(new CometCatalog.Comet(2014, 12, 27.0572D, 347.55336D, 13.77772D, 6.79896D, 0.975902D, 0.720184D, "15P", "Finlay", "\u30d5\u30a3\u30f3\u30ec\u30fc\u5f57\u661f", "2015/01/19 20:30", "2015/07/01 06:00"));
      if (this.satellites.size() > 0) {
         this.satellites.clear();
      }

      this.satellites.add(new CometCatalog.OrbitElements(6120.72277529D, 2.32E-6D, 98.2104D, 195.127D, 1.679E-4D, 14.7699D, 345.3549D, 14.59544429D, "ALOS"));
   }

   public class Comet implements Cloneable {
      public String designation;
      public String discoverer;
      public String japaneseName;
      public double perihelionDistance;
      public double eccentricity;
      public double perihelionTime;
      public double argPerihelion;
      public double ascendingNode;
      public double inclination;
      public String bestTime;
      public String startTime;

      public Comet(int year, int month, double day, double argPerihelionDeg, double ascendingNodeDeg, double inclinationDeg, double perihelionDistance, double eccentricity, String designation, String discoverer, String japaneseName, String bestTime, String startTime) {
         // Day 0 of a month is the day before the 1st, so the fractional day is added straight on:
         // 30 January 2015 plus 0.07093 becomes 57022 + 30.07093 = 57052.07093.
         this.perihelionTime = CometCatalog.this.modifiedJulianDay(year, month, 0) + day;
         this.argPerihelion = argPerihelionDeg * Math.PI / 180.0D;
         this.ascendingNode = ascendingNodeDeg * Math.PI / 180.0D;
         this.inclination = Math.PI * inclinationDeg / 180.0D;
         this.perihelionDistance = perihelionDistance;
         this.eccentricity = eccentricity;
         this.designation = designation;
         this.discoverer = discoverer;
         this.japaneseName = japaneseName;
         this.bestTime = bestTime;
         this.startTime = startTime;
      }

      @Override
      public Object clone() {
         try {
            // This makes a shallow copy of every field; the class is Cloneable, so super.clone
            // does not throw and the catch is never reached.
            return super.clone();
         } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
         }
      }
   }

   public class OrbitElements implements Cloneable {
      public double semiMajorAxis;
      public double dragTerm;
      public double inclination;
      public double ascendingNode;
      public double eccentricity;
      public double argPerigee;
      public double meanAnomaly;
      public double meanMotion;
      public String name;

      /**
       * Unlike Comet, no value is converted from degrees or from a calendar date; each is stored
       * as passed.
       */
      public OrbitElements(double semiMajorAxis, double dragTerm, double inclination, double ascendingNode, double eccentricity, double argPerigee, double meanAnomaly, double meanMotion, String name) {
         this.semiMajorAxis = semiMajorAxis;
         this.dragTerm = dragTerm;
         this.inclination = inclination;
         this.ascendingNode = ascendingNode;
         this.eccentricity = eccentricity;
         this.argPerigee = argPerigee;
         this.meanAnomaly = meanAnomaly;
         this.meanMotion = meanMotion;
         this.name = name;
      }

      @Override
      public Object clone() {
         try {
            return super.clone();
         } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
         }
      }
   }
}
