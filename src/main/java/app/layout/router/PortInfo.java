/*
 * Holds, for one end of an edge, the blockage that fixes its port, whether that end is the source,
 * and a hidden flag; all three are set once and then only read.
 */
package app.layout.router;

import app.layout.Blockage;

/**
 * The fixed port of an edge at one end.
 */
class PortInfo {
   private final Blockage blockage;
   private final boolean atSource;
   private final boolean hidden;

   PortInfo(Blockage blockage, boolean atSource, boolean hidden) {
      this.blockage = blockage;
      this.atSource = atSource;
      this.hidden = hidden;
   }

   Blockage blockage() {
      return this.blockage;
   }

   boolean isHidden() {
      return this.hidden;
   }

   boolean atSource() {
      return this.atSource;
   }
}
