package app;

import app.geometry.Environment;
import app.graph.GroupMap;
import b.f.grouping.HierarchyKeys;
import graphml.handlers.GraphMLSerializer;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the GraphML file named by the first argument into a layout graph and writes the graph as
 * GraphML to the file named by the second; a third argument names a layout to run in between. Given only the
 * input file, it shows the file as a diagram graph in a window with the editing tools.
 */
public class Example {
   public static void main(String[] args) throws IOException {
      if (args.length == 1) {
         ExampleView.main(args);
         return;
      }
      if (args.length < 2) {
         System.err.println("usage: app.Example <in.graphml> <out.graphml> [layered|organic|star|tree|route]");
         System.exit(2);
      }
      Environment graph = new Environment();
      // the hierarchy maps keep the nesting of groups
      graph.addDataProvider(HierarchyKeys.NODE_ID, new GroupMap());
      graph.addDataProvider(HierarchyKeys.PARENT_NODE_ID, new GroupMap());
      graph.addDataProvider(HierarchyKeys.GROUP_NODE, new GroupMap());
      GraphMLSerializer io = new GraphMLSerializer();
      try (InputStream in = new FileInputStream(args[0])) {
         io.read(graph, in);
      }
      if (args.length > 2) {
         layout(args[2], graph);
      }
      try (OutputStream out = new FileOutputStream(args[1])) {
         io.write(graph, out);
      }
      System.out.println(graph.nodeCount() + " nodes, " + graph.edgeCount() + " edges: " + args[0] + " -> " + args[1]);
   }

   static void layout(String name, Environment graph) {
      switch (name) {
         case "organic":
            // the cool-down lets dense graphs settle instead of swinging until the iteration limit
            new app.layout.force.LayoutConstants(new app.layout.force.OrganicStage(),
                  new app.layout.force.CoolDownFeature(0.01)).doLayout(graph);
            break;
         case "layered":
            new app.layout.LayeredLayouter().doLayout(graph);
            break;
         case "star":
            new app.layout2.StarLayouter().doLayout(graph);
            break;
         case "tree":
            new app.layout.tree.TreeLayouter(new app.layout.tree.LeftRightPlacer()).doLayout(graph);
            break;
         case "route":
            new app.layout.router.PolylineRouter().route(graph);
            break;
         default:
            throw new IllegalArgumentException("unknown layout: " + name);
      }
   }
}
