/*
 * Loads a GraphML file into a diagram graph and shows it in a window whose toolbar switches
 * between mouse tools. main reads the file into the graph on the calling thread, then builds the
 * window on the Swing event thread. The tool field holds the one current tool: each button retires
 * it (inactive, then uninstalled) and puts a tool from its supplier in its place.
 */
package app;

import app.draw.BaseMouseEditor;
import app.draw.EdgeEndpointTool;
import app.draw.EditorTool;
import app.draw.Graph;
import app.draw.GraphView;
import app.draw.NavigationTool;
import app.draw.OrthogonalEditMode;
import app.draw.PanTool;
import app.draw.grouping.LabelLayouter;
import app.geometry.NodeInfo;
import app.graph.GroupMap;
import app.graph.ui.DropHandler;
import app.graphml.creation.GraphmlHandler;
import java.awt.BorderLayout;
import java.awt.dnd.DropTarget;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Supplier;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/** Reads a GraphML file as a diagram graph and shows it in a window, with a button for each editing tool. */
public class ExampleView {
   private final GraphView view;
   /**
    * Starts as an EditorTool; replaced on every toolbar click by a new instance, never reused.
    */
   private BaseMouseEditor tool;

   ExampleView(Graph graph) {
      view = new GraphView(graph);
      // The same two maps are registered on the graph and handed to the edge-ends tool, so both
      // work on one set of entries.
      GroupMap sides = new GroupMap(), ends = new GroupMap();
      graph.addDataProvider(NodeInfo.SOURCE_KEY, sides);
      graph.addDataProvider(NodeInfo.TARGET_KEY, ends);
      JToolBar bar = new JToolBar();
      add(bar, "Edit", () -> new EditorTool(view));
      add(bar, "Orthogonal", () -> new OrthogonalEditMode(view));
      add(bar, "Edge ends", () -> new EdgeEndpointTool(view, sides, ends));
      // PanTool is created without a view, so it is installed explicitly before it is returned.
      add(bar, "Pan", () -> {
         PanTool pan = new PanTool();
         pan.install(view);
         return pan;
      });
      add(bar, "Navigate", () -> {
         NavigationTool nav = new NavigationTool(view);
         nav.setActive(true);
         return nav;
      });
      tool = new EditorTool(view);
      // what is dropped on a table node becomes a row there
      new DropTarget(view.getCanvasComponent(), new DropHandler(view));
      JFrame frame = new JFrame("Graph");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.add(bar, BorderLayout.NORTH);
      frame.add(view.getCanvasComponent(), BorderLayout.CENTER);
      frame.setSize(800, 600);
      frame.setVisible(true);
   }

   private void add(JToolBar bar, String name, Supplier<BaseMouseEditor> tools) {
      JButton button = new JButton(name);
      button.addActionListener(e -> {
         tool.setActive(false);
         tool.uninstall();
         // A fresh tool is built on each click, after the old one has been uninstalled.
         tool = tools.get();
      });
      bar.add(button);
   }

   public static void main(String[] args) throws IOException {
      Graph graph = new Graph();
      // Created before the file is read; the instance is not kept.
      new LabelLayouter(graph);
      try (InputStream in = new FileInputStream(args[0])) {
         new GraphmlHandler().read(graph, in);
      }
      // Swing components must be built on the event dispatch thread; the graph is already fully
      // read by then.
      SwingUtilities.invokeLater(() -> new ExampleView(graph));
   }
}
