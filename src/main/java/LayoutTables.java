/**
 * Holds a set of static layout data tables (short[][] and int[][] 2D arrays).
 */
public interface LayoutTables
{
   /**
    * Row 0 holds x and row 1 holds y of the eleven cells drawn in a ring around the card game's
    * pot.
    */
   short[][] ringCoords = createRingCoords();
   /**
    * Columns match menuIds indices. Row 0 and row 1 give the x and y of each button, and row 2 is
    * the third argument to drawRow.
    */
   int[][] buttonCoords = new int[][] { { 88, 45, 45, 131, 131, 88 }, { 102, 124, 146, 124, 146, 168 }, { 90, 80, 80, 80, 80, 80 } };
   /**
    * checkReady returns true unconditionally, so ready is always true.
    */
   boolean ready = checkReady();

   static short[][] createRingCoords()
   {
      return new short[][] { { 79, 111, 129, 131, 115, 85, 51, 24, 13, 21, 46 }, { 6, 18, 44, 78, 109, 124, 121, 101, 69, 35, 12 } };
   }

   static boolean checkReady()
   {
      return true;
   }
}
