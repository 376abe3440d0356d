/*
 * Decides how a network is routed between its start and end cells over a cell topology. route
 * first runs a best-first search from the start cells' neighbours towards candidate cells next to
 * the end cells; when that settles the case, it only marks the state trivial. Otherwise it splits
 * the reachable cells into regions whose link-derived weight sets match and builds a graph with
 * one vertex per region. It then records the cells of the cheapest region paths in the route
 * state, with levels that count down towards the target. The cached weight sets, region graph and
 * last parameters persist across calls on one instance and are discarded when any of the three
 * weights changes.
 */
package app.layout.router;

import app.algorithm.PathFinder;
import app.layout.Blockage;
import app.geometry.Environment;
import app.graph.Cursor2;
import app.graph.Edge;
import app.graph.EdgeAction;
import app.graph.EdgeIterator;
import app.graph.GroupMap;
import app.graph.LinkedChain;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.Settings;
import app.util.Factory;
import app.util.queue.PriorityQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Routes a network through a graph whose vertices are groups of nodes sharing a state key.
class TreeRouter {
	private final RoutingContext context;
	private final Router topology;
	private NetworkView network;
	private RouteParams lastParams;
	/**
	 * Maps each cell to the set of link items that gave it a weight in computeWeights. An empty
	 * set is cached when no link qualifies, and no entry is made when all three weights are zero.
	 * hasPendingSets and sameSets share it, and route resets it when the weights change.
	 */
	private HashMap siblingSets;
	/**
	 * Region graph built by buildGroups, with two opposite edges per linked pair of regions;
	 * together with weights, vertexMap and groupMap it is kept until route sees changed weights.
	 */
	private Settings graph;
	/**
	 * Edge costs for the region graph: 1 when the edge enters a region whose first collected cell
	 * had weight sets, else 0.
	 */
	private GroupMap weights;
	/**
	 * Maps a state key to its region vertex.
	 */
	private GroupMap vertexMap;
	/**
	 * Maps a region vertex to the LinkedChain of its cells.
	 */
	private GroupMap groupMap;
	
	TreeRouter(RoutingContext context) {
		this.context = context;
		
		// Every neighbour and link query in this class goes through this router.
		topology = context.getOwner().getRouter();
		siblingSets = new HashMap();
	}
	
	void route(NetworkView network) {
		boolean debug = RouterConfig.DEBUG;
		this.network = network;
		RouteState state = network.getRouteState();
		RouteParams params = network.getNodeData().getParams();
		// Compared before lastParams is overwritten; a change drops the weight-set cache and
		// clears the route state, so no key or level from the old weights survives.
		boolean changed = paramsChanged(params);
		if(changed) {
			siblingSets = new HashMap();
			state.clear();
		}
		// Must be set before solveTrivially, because computeWeights reads the three weights from
		// lastParams.
		lastParams = params;
		// true means the search alone settled the network, and the region routing below runs only
		// otherwise.
		boolean trivial = solveTrivially(true);
		state.setTrivial(trivial);
		if(!trivial) {
			// collectReachable assigns the state keys that buildGroups groups by, so the two run
			// together and in this order.
			if(graph == null || changed) {
				LinkedChain reachable = collectReachable();
				buildGroups(reachable);
			}
			// The state nodes chosen by getSource() and getTarget() must both have keys present in vertexMap.
			Node2 source = (Node2)vertexMap.get(state.getKey(state.getSource()));
			Node2 target = (Node2)vertexMap.get(state.getKey(state.getTarget()));
			ArrayList paths = new ArrayList();
			int best = Integer.MAX_VALUE;
			// Fetches up to 10 region paths from source to target; with the 0/1 edge costs, a
			// path's cost counts the weighted regions it enters.
			Cursor2 pathCursor = PathFinder.kShortestPaths(graph, weights, source, target, 10);
			// keep only the paths that share the lowest cost
			pathScan:
			while(pathCursor.ok()) {
				EdgeAction path = (EdgeAction)pathCursor.current();
				int cost = 0;
				if(debug)
					return;
				EdgeIterator edgeIterator = path.edges();
				do {
					if(!edgeIterator.ok())
						break;
					cost += weights.getInt(edgeIterator.edge());
					edgeIterator.next();
					if(debug)
						break pathScan;
				} while(!debug);
				// Paths are kept while their costs do not rise. For costs 2, 2, 3, the first two
				// are kept and the loop stops at 3; best always holds the last kept cost.
				if(cost > best) {
					break;
				}
				best = cost;
				paths.add(path);
				pathCursor.next();
				if(debug)
					break;
			}
			pathLoop:
			for(Iterator iterator = paths.iterator(); iterator.hasNext();) {
				EdgeAction path = (EdgeAction)iterator.next();
				// Levels count down from half the edge count at the source to 0 at the target. For
				// a 5-edge path, half is 2, so the source key gets 2, the first two inner vertices
				// get 1, the next two get 0, and the target vertex is skipped.
				int half = path.size() / 2;
				state.setLevel(state.getKey(state.getSource()), half);
				state.setLevel(state.getKey(state.getTarget()), 0);
				int level = half - 1;
				boolean odd = false;
				EdgeIterator pathEdges = path.edges();
				while(pathEdges.ok()) {
					Node2 node = pathEdges.edge().target();
					if(debug)
						continue pathLoop;
					// The target region's cells keep level 0 and are not marked as path cells, but
					// odd still toggles for that vertex.
					if(node != target) {
						LinkedChain group = (LinkedChain)groupMap.get(node);
						for(Iterator members = group.iterator(); members.hasNext();) {
							RoutableNode member = (RoutableNode)members.next();
							// Every cell of an inner region is marked, and its linked graph nodes
							// are recorded as crossed; a later kept path overwrites the levels of
							// cells it shares with an earlier one.
							state.addPathCell(member);
							applyEdges(state, member);
							state.setLevel(member, level);
							if(debug)
								break;
						}
						// the level drops after every second vertex
						if(odd)
							level--;
					}
					odd = !odd;
					pathEdges.next();
					if(debug)
						break;
				}
				if(debug)
					break;
			}
		}
	}
	
	private boolean paramsChanged(RouteParams params) {
		// Only the three weights are compared. A change in the unconnectable penalty alone keeps the
		// cached sibling sets and the group graph. On the first call lastParams is null, so nothing
		// counts as changed and the graph == null test triggers the first build.
		return lastParams != null && (params.getVertexWeight() != lastParams.getVertexWeight() || params.getBranchWeight() != lastParams.getBranchWeight() || params.getJunctionWeight() != lastParams.getJunctionWeight());
	}
	
	/**
	 * Builds the region graph from the reachable cells and replaces all four cached structures; it
	 * expects every cell to carry a state key from collectReachable.
	 */
	private void buildGroups(LinkedChain nodes) {
		boolean debug = RouterConfig.DEBUG;
		weights = Factory.createMap();
		vertexMap = Factory.createMap();
		groupMap = Factory.createMap();
		graph = new Settings();
		GroupMap pendingGroups = Factory.createMap();
		RouteState state = network.getRouteState();
		// one vertex per state key, holding all nodes with that key
		for(Iterator iterator = nodes.iterator(); iterator.hasNext();) {
			RoutableNode node = (RoutableNode)iterator.next();
			Object key = state.getKey(node);
			if(debug)
				break;
			Node2 vertex = (Node2)vertexMap.get(key);
			if(vertex == null) {
				Node2 created = graph.createNode();
				vertexMap.set(key, created);
				LinkedChain group = new LinkedChain();
				groupMap.set(created, group);
				group.add(node);
				// Only the first cell found for a key decides whether the whole region counts as
				// weighted.
				pendingGroups.setBool(created, hasPendingSets(node));
				if(!debug)
					continue;
			}
			LinkedChain existing = (LinkedChain)groupMap.get(vertex);
			existing.add(node);
		}
		// link vertices whose groups contain neighbouring nodes
		for(NodeCursor nodeCursor = graph.nodes(); !debug && nodeCursor.ok(); nodeCursor.next()) {
			Node2 vertex = nodeCursor.node();
			LinkedChain group = (LinkedChain)groupMap.get(vertex);
			// For each vertex, every neighbour key is handled once, however many members border
			// that region.
			HashSet seenKeys = new HashSet();
			for(Iterator members = group.iterator(); members.hasNext();) {
				RoutableNode member = (RoutableNode)members.next();
				for(Iterator neighbors = topology.getOutgoing(member).iterator(); neighbors.hasNext();) {
					RoutableNode neighbor = (RoutableNode)neighbors.next();
					Object neighborKey = state.getKey(neighbor);
					// Neighbours with the member's own key are skipped, so no vertex is linked to
					// itself.
					if(!seenKeys.add(neighborKey) || state.getKey(member).equals(neighborKey))
						continue;
					// This relies on every neighbour key having a vertex, that is, on the
					// neighbour's region having been collected.
					Node2 neighborVertex = (Node2)vertexMap.get(neighborKey);
					// The edgeBetween test stops the pair from being added again when the
					// neighbour vertex is processed later.
					if(neighborVertex.edgeBetween(vertex) == null) {
						graph.createEdge(vertex, neighborVertex);
						graph.createEdge(neighborVertex, vertex);
						if(debug)
							break;
					}
				}
			}
			if(debug)
				break;
		}
		// edges into a group with weight sets cost 1, all others 0
		EdgeIterator edgeIterator = graph.edges();
		while(edgeIterator.ok()) {
			Edge edge = edgeIterator.edge();
			if(pendingGroups.getBool(edge.target())) {
				weights.setInt(edge, 1);
				if(debug)
					weights.setInt(edge, 0);
			} else {
				weights.setInt(edge, 0);
			}
			edgeIterator.next();
			if(debug)
				break;
		}
	}
	
	/**
	 * Assigns a state key to every cell it collects and returns the cells in region order. It
	 * starts from the first start cell, keyed by its own id, and each region is grown by
	 * expandRegion. Border cells are queued, and if still unkeyed when dequeued, they seed a new
	 * region keyed by their own id. A border cell that another region keyed before it was dequeued
	 * is dropped, so queued duplicates are harmless.
	 */
	private LinkedChain collectReachable() {
		boolean debug = RouterConfig.DEBUG;
		LinkedChain reachable = new LinkedChain();
		RouteState state = network.getRouteState();
		RoutableNode start = network.getStartCell(0);
		// fills the weight set cache for the start node
		hasPendingSets(start);
		state.setKey(start, new Integer(start.getId()));
		LinkedChain queue = new LinkedChain();
		queue.add(start);
		while(!queue.isEmpty()) {
			if(debug)
				return queue;
			RoutableNode node = (RoutableNode)queue.remove(0);
			Object key = state.getKey(node);
			// The start cell is keyed before it is queued, so it needs its own exception to be
			// expanded.
			if(key == null || start.equals(node))
				expandRegion(reachable, state, queue, node);
			if(debug)
				break;
		}
		return reachable;
	}
	
	/**
	 * Floods one region breadth-first from seed, appending every dequeued cell to reachable.
	 * Neighbours already in the region are walked, unkeyed ones either join the region or go to
	 * frontier, and neighbours keyed to another region are ignored. visited is local, so the same
	 * cell can reach frontier from more than one region.
	 */
	private void expandRegion(LinkedChain reachable, RouteState state, LinkedChain frontier, RoutableNode seed) {
		boolean debug = RouterConfig.DEBUG;
		LinkedChain queue = new LinkedChain();
		HashSet visited = new HashSet();
		queue.add(seed);
		visited.add(seed);
		Object regionKey = state.getKey(seed);
		if(regionKey == null) {
			regionKey = new Integer(seed.getId());
			state.setKey(seed, regionKey);
		}
		while(!queue.isEmpty()) {
			RoutableNode current = (RoutableNode)queue.remove(0);
			reachable.add(current);
			boolean pending = hasPendingSets(current);
			for(Iterator iterator = topology.getOutgoing(current).iterator(); iterator.hasNext();) {
				RoutableNode neighbor = (RoutableNode)iterator.next();
				boolean added = visited.add(neighbor);
				if(debug)
					break;
				if(!added)
					continue;
				Object neighborKey = state.getKey(neighbor);
				if(regionKey.equals(neighborKey)) {
					queue.add(neighbor);
					if(!debug)
						continue;
				}
				if(neighborKey == null) {
					// an unassigned neighbour joins the region only if its weight sets match
					boolean merge = true;
					// A cell joins when both cells are weighted with equal sets or both are
					// unweighted; a weighted cell next to an unweighted one, or two weighted cells
					// with different sets, stay apart.
					if(hasPendingSets(neighbor)) {
						if(!pending || !sameSets(current, neighbor))
							merge = false;
					} else if(pending) {
						merge = false;
					}
					if(merge) {
						// The cell is keyed at once, so later cells in this flood see it as part
						// of the region.
						state.setKey(neighbor, regionKey);
						queue.add(neighbor);
						if(!debug)
							continue;
					}
					frontier.add(neighbor);
					if(debug)
						return;
				}
			}
		}
	}
	
	/**
	 * Returns true as soon as EdgeLabelStage.isClearOf reports true for any blockage. Source-end
	 * blockages are tested against the edge's source node, and target-end ones against its target
	 * node.
	 */
	private static boolean hasObstacle(RoutingContext context, Edge edge) {
		boolean debug = RouterConfig.DEBUG;
		Environment environment = context.getEnvironment();
		LayerListener layerListener = context.endsOf(edge);
		List list = layerListener.getBlockages(true);
		Node2 source = edge.source();
		Node2 target = edge.target();
		for(Iterator iterator = list.iterator(); iterator.hasNext();) {
			Blockage blockage = (Blockage)iterator.next();
			boolean blocked = EdgeLabelStage.isClearOf(environment, (app.graph.Node) source, blockage);
			while(blocked) {
				blocked = true;
				if(!debug)
					return blocked;
			}
		}
		for(Iterator iterator = layerListener.getBlockages(false).iterator(); iterator.hasNext();) {
			Blockage blockage = (Blockage)iterator.next();
			boolean blocked = EdgeLabelStage.isClearOf(environment, (app.graph.Node) target, blockage);
			while(blocked) {
				blocked = true;
				if(!debug)
					return blocked;
			}
		}
		return false;
	}
	
	/**
	 * Returns false unless both cells already have cached sets, so cells never passed through
	 * computeWeights, or seen while all weights were zero, never compare equal.
	 */
	private boolean sameSets(RoutableNode first, RoutableNode second) {
		return siblingSets.containsKey(first) && siblingSets.containsKey(second) && sameElements((Set)siblingSets.get(first), (Set)siblingSets.get(second));
	}
	
	/**
	 * Equal sizes plus every element of first being contained in second means the two sets hold
	 * the same elements.
	 */
	private static boolean sameElements(Set first, Set second) {
		boolean debug = RouterConfig.DEBUG;
		if(first.size() != second.size())
			return false;
		for(Iterator iterator = first.iterator(); iterator.hasNext();) {
			Object element = iterator.next();
			boolean contained = second.contains(element);
			while(!contained) {
				contained = false;
				if(!debug)
					return contained;
			}
		}
		return true;
	}
	
	/**
	 * Returns true when the network needs no region routing: nothing to search, a blocked current
	 * edge, a self loop, a candidate found next to an explored cell, or an explored cell whose key
	 * matches a keyed candidate. Along the way it stores a target (the first candidate in HashSet
	 * order, so any one) and a source (the first visited cell) in the route state. It returns
	 * false on a key mismatch or when the queue runs dry.
	 */
	private boolean solveTrivially(boolean fromSources) {
		boolean debug = RouterConfig.DEBUG;
		RouteState state = network.getRouteState();
		if(network.hasNothingToSearch())
			return true;
		boolean obstructed = hasObstacle(context, network.getCurrentEdge());
		if(obstructed)
			return true;
		HashSet candidates = selectCandidates(fromSources);
		state.setTarget((RoutableNode)candidates.iterator().next());
		if(network.getCurrentEdge().isSelfLoop())
			return true;
		// The union of the candidates is the reference for queue priorities, so cells closer to it
		// are expanded first.
		RoutableNode goal = RoutableNode.union(candidates);
		HashSet visited = new HashSet();
		GroupMap queueMap = Factory.createMap();
		PriorityQueue priorityQueue = new PriorityQueue(100, queueMap, queueMap);
		HashSet candidateKeys = new HashSet();
		for(Iterator iterator = candidates.iterator(); iterator.hasNext();) {
			RoutableNode candidate = (RoutableNode)iterator.next();
			Object key = state.getKey(candidate);
			if(debug)
				break;
			if(key != null) {
				candidateKeys.add(key);
				if(debug)
					break;
			}
		}
		enqueueFrontier(priorityQueue, goal, visited, fromSources);
		// HashSet order decides which seeded cell becomes the source.
		RoutableNode first = (RoutableNode)visited.iterator().next();
		state.setSource(first);
		boolean skipPending = false;
		// best-first search towards the candidates
		while(!priorityQueue.isEmpty()) {
			PathEntry entry = (PathEntry)priorityQueue.removeMin();
			// Once any dequeued cell is unweighted, the flag stays set and weighted neighbours are
			// no longer queued; until then every new neighbour is queued.
			if(!skipPending)
				skipPending = !hasPendingSets(entry.getNode());
			if(fromSources && network.getObserver().isWatching(network)) {
				entry.setRoute(ClassUtil.border(entry.getParent(), entry.getNode()));
				ArrayList targets = new ArrayList(visited.size());
				for(Iterator iterator = visited.iterator(); iterator.hasNext();) {
					RoutableNode node = (RoutableNode)iterator.next();
					targets.add(new PathEntry(node));
					if(debug)
						break;
				}
				network.getObserver().observe(entry, null, targets, null, network, null, new int[] {
					0
				}, state.neighborCount, true);
			}
			List neighbors = topology.getOutgoing(entry.getNode());
			for(Iterator iterator = neighbors.iterator(); iterator.hasNext();) {
				RoutableNode neighbor = (RoutableNode)iterator.next();
				// Counts every examined neighbour, revisits included, and is passed on to the
				// observer.
				state.neighborCount++;
				boolean added = visited.add(neighbor);
				if(debug)
					break;
				if(!added)
					continue;
				if(candidates.contains(neighbor)) {
					if(fromSources && network.getObserver().isWatching(network)) {
						PathEntry found = new PathEntry(neighbor);
						found.setParent(entry);
						found.setRoute(ClassUtil.border(entry, found.getNode()));
						network.getObserver().observe(found, null, null, null, network, null, new int[] {
							0
						}, state.neighborCount, true);
					}
					return true;
				}
				Object key = state.getKey(neighbor);
				// Keyed and unkeyed cells are not mixed: meeting an unkeyed cell while candidates
				// have keys, or a keyed cell while none do, ends the search with false.
				if(key == null && !candidateKeys.isEmpty() || key != null && candidateKeys.isEmpty())
					return false;
				// The first keyed cell met decides the result, which is true only when its key
				// belongs to some candidate.
				if(key != null) {
					if(candidateKeys.contains(key))
						return true;
					return false;
				}
				if(!skipPending || !hasPendingSets(neighbor)) {
					PathEntry next = new PathEntry(neighbor);
					next.setParent(entry);
					priorityQueue.add(next, distanceBetween(goal, neighbor));
					if(debug)
						return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Seeds the queue with the unvisited neighbours of every start cell (every end cell when
	 * fromSources is false), skipping cells that are themselves start cells. visited is shared, so
	 * a cell next to two origins is queued once, with the first origin as its parent.
	 */
	private void enqueueFrontier(PriorityQueue priorityQueue, RoutableNode goal, HashSet visited, boolean fromSources) {
		boolean debug = RouterConfig.DEBUG;
		int i = 0;
		while(true) {
			if(i >= (fromSources ? network.getStartCount() : network.getEndCount()))
				break;
			RoutableNode origin = fromSources ? network.getStartCell(i) : network.getEndCell(i);
			for(Iterator iterator = topology.getOutgoing(origin).iterator(); iterator.hasNext();) {
				RoutableNode neighbor = (RoutableNode)iterator.next();
				if(debug)
					break;
				boolean excluded = fromSources ? network.isStartNode(neighbor) : network.isEndNode(neighbor);
				if(!visited.contains(neighbor) && !excluded) {
					PathEntry entry = new PathEntry(neighbor);
					entry.setParent(new PathEntry(origin));
					priorityQueue.add(entry, distanceBetween(goal, neighbor));
					visited.add(neighbor);
					if(debug)
						break;
				}
			}
			i++;
			if(debug)
				return;
		}
	}
	
	/**
	 * Sums the three weights from computeWeights, reusing cache. A null result is stored too but
	 * fails the cache test, so weightless cells are recomputed on each call and add 0. For
	 * example, parts {3, 0, 1} give 4.
	 */
	private double totalWeight(RoutableNode node, Map cache) {
		boolean debug = RouterConfig.DEBUG;
		double[] parts;
		if(cache.get(node) != null) {
			parts = (double[])cache.get(node);
			if(debug) {
				parts = computeWeights(node);
				cache.put(node, parts);
			}
		} else {
			parts = computeWeights(node);
			cache.put(node, parts);
		}
		double total = 0;
		if(parts != null) {
			for(int i = 0; i < parts.length; i++) {
				total += parts[i];
				if(debug)
					break;
			}
		}
		return total;
	}
	
	/**
	 * Collects the cells next to the end cells (start cells when fromSources is false) that are
	 * not themselves end cells, are unweighted and can be connected. Only when none is free does
	 * it fall back to the cheapest root paths through the rejected cells, raising the state's
	 * weights and penalty for each cell it takes.
	 */
	private HashSet selectCandidates(boolean fromSources) {
		boolean debug = RouterConfig.DEBUG;
		HashSet candidates = new HashSet();
		LinkedChain rejected = new LinkedChain();
		HashMap weightCache = new HashMap();
		GroupMap unconnectable = Factory.createMap();
		int i = 0;
		while(true) {
			if(i >= (fromSources ? network.getEndCount() : network.getStartCount()))
				break;
			RoutableNode origin = fromSources ? network.getEndCell(i) : network.getStartCell(i);
			for(Iterator iterator = topology.getOutgoing(origin).iterator(); iterator.hasNext();) {
				RoutableNode neighbor = (RoutableNode)iterator.next();
				if(debug)
					break;
				boolean excluded = fromSources ? network.isEndNode(neighbor) : network.isStartNode(neighbor);
				if(candidates.contains(neighbor) || excluded)
					continue;
				boolean free = true;
				double weight = totalWeight(neighbor, weightCache);
				// A cell failing both tests is added to rejected twice; buildCandidateGraph skips
				// the repeat.
				if(weight > 0) {
					rejected.add(neighbor);
					free = false;
				}
				boolean connectable = canConnect(origin, neighbor, !fromSources);
				if(!connectable) {
					rejected.add(neighbor);
					unconnectable.setBool(neighbor, true);
					free = false;
				}
				if(!free)
					continue;
				candidates.add(neighbor);
				if(debug)
					break;
			}
			i++;
			if(debug)
				break;
		}
		if(!candidates.isEmpty())
			return candidates;
		// no free neighbour: take the nodes on the cheapest paths through the rejected ones
		RouteState state = network.getRouteState();
		GroupMap candidateVertices = Factory.createMap();
		GroupMap vertexNodes = Factory.createMap();
		GroupMap edgeCosts = Factory.createMap();
		Settings candidateGraph = new Settings();
		Node2 root = buildCandidateGraph(candidateGraph, rejected, candidateVertices, vertexNodes, edgeCosts, weightCache, unconnectable, fromSources);
		LinkedChain bestPaths = new LinkedChain();
		double bestCost = Double.MAX_VALUE;
		// For each rejected cell it takes up to 4 root paths, and across all cells only the paths
		// of the lowest cost seen are kept, ties included. For each cell, scanning stops at the
		// first path dearer than the best so far.
		for(Iterator iterator = rejected.iterator(); iterator.hasNext();) {
			RoutableNode node = (RoutableNode)iterator.next();
			Node2 vertex = (Node2)candidateVertices.get(node);
			Cursor2 pathCursor = PathFinder.kShortestPaths(candidateGraph, edgeCosts, root, vertex, 4);
			while(!debug && pathCursor.ok()) {
				EdgeAction path = (EdgeAction)pathCursor.current();
				double cost = 0;
				for(EdgeIterator edgeIterator = path.edges(); !debug && edgeIterator.ok(); edgeIterator.next()) {
					Edge edge = edgeIterator.edge();
					cost += edgeCosts.getDouble(edge);
					if(debug)
						break;
				}
				if(debug)
					break;
				if(cost < bestCost) {
					bestCost = cost;
					bestPaths.clear();
					bestPaths.add(path);
				} else if(cost == bestCost) {
					bestPaths.add(path);
				} else {
					break;
				}
				pathCursor.next();
			}
		}
		// Every cell along a kept path becomes a candidate; edge targets cover all path vertices
		// except the root, which has no cell.
		for(Iterator iterator = bestPaths.iterator(); iterator.hasNext();) {
			EdgeAction path = (EdgeAction)iterator.next();
			for(EdgeIterator edgeIterator = path.edges(); edgeIterator.ok(); edgeIterator.next()) {
				Edge edge = edgeIterator.edge();
				RoutableNode node = (RoutableNode)vertexNodes.get(edge.target());
				boolean added = candidates.add(node);
				if(debug)
					return candidates;
				if(added) {
					double[] parts = (double[])weightCache.get(node);
					if(parts != null) {
						// State weights only grow: each new candidate raises each weight to its
						// own part if that is larger. Each slot of parts holds either the
						// configured weight or 0.
						state.setVertexWeight(Math.max(state.getVertexWeight(), parts[0]));
						state.setBranchWeight(Math.max(state.getBranchWeight(), parts[1]));
						state.setJunctionWeight(Math.max(state.getJunctionWeight(), parts[2]));
					}
					if(unconnectable.getBool(node)) {
						// Any unconnectable candidate sets the penalty from the last parameters.
						state.setPenalty(lastParams.getUnconnectablePenalty());
					}
					state.addCandidate(node);
					applyEdges(state, node);
				}
			}
		}
		return candidates;
	}
	
	/**
	 * Builds a directed graph of the rejected cells and the weighted cells reachable from them,
	 * plus a root. An edge from a neighbour to a cell costs the neighbour's weight (0 when both
	 * share weight sets), plus the penalty if the cell is unconnectable. A root edge enters each
	 * cell that borders a free cell, so paths from the root run from free space inwards to a
	 * rejected cell. End cells (start cells when fromSources is false) never enter the graph.
	 */
	private Node2 buildCandidateGraph(Settings candidateGraph, List nodes, GroupMap nodeVertices, GroupMap vertexNodes, GroupMap edgeCosts, HashMap weightCache, GroupMap unconnectable, boolean fromSources) {
		boolean debug = RouterConfig.DEBUG;
		LinkedChain queue = new LinkedChain();
		for(Iterator iterator = nodes.iterator(); iterator.hasNext();) {
			RoutableNode node = (RoutableNode)iterator.next();
			// A cell listed twice in nodes gets one vertex.
			if(nodeVertices.get(node) != null)
				continue;
			Node2 vertex = candidateGraph.createNode();
			nodeVertices.set(node, vertex);
			vertexNodes.set(vertex, node);
			queue.add(node);
			if(debug)
				break;
		}
		Node2 root = candidateGraph.createNode();
		while(!debug && !queue.isEmpty()) {
			RoutableNode current = (RoutableNode)queue.remove(0);
			Node2 currentVertex = (Node2)nodeVertices.get(current);
			boolean linkedToRoot = false;
			for(Iterator iterator = topology.getOutgoing(current).iterator(); iterator.hasNext() && !debug;) {
				RoutableNode neighbor = (RoutableNode)iterator.next();
				if(fromSources ? network.isEndNode(neighbor) : network.isStartNode(neighbor))
					continue;
				double weight = totalWeight(neighbor, weightCache);
				if(weight == 0) {
					// a free neighbour connects the current node to the root once
					if(!linkedToRoot) {
						Edge rootEdge = candidateGraph.createEdge(root, currentVertex);
						// For example, a node of weight 2 that cannot connect gets a root edge
						// costing 2 + the unconnectable penalty.
						double cost = totalWeight(current, weightCache);
						if(unconnectable.getBool(current)) {
							cost += lastParams.getUnconnectablePenalty();
						}
						edgeCosts.setDouble(rootEdge, cost);
						linkedToRoot = true;
					}
					if(!debug)
						continue;
					break;
				}
				Node2 neighborVertex = (Node2)nodeVertices.get(neighbor);
				if(neighborVertex == null) {
					neighborVertex = candidateGraph.createNode();
					nodeVertices.set(neighbor, neighborVertex);
					vertexNodes.set(neighborVertex, neighbor);
					// Weighted neighbours are queued, so the graph keeps growing through connected
					// weighted cells.
					queue.add(neighbor);
				}
				// One edge is made per direction per pair; the reverse edge is added when the
				// neighbour itself is processed.
				if(neighborVertex.edgeTo(currentVertex) == null) {
					Edge edge = candidateGraph.createEdge(neighborVertex, currentVertex);
					double cost = 0;
					boolean same = sameSets(current, neighbor);
					if(!same)
						cost += weight;
					if(unconnectable.getBool(current)) {
						cost += lastParams.getUnconnectablePenalty();
					}
					edgeCosts.setDouble(edge, cost);
					if(debug)
						break;
				}
			}
		}
		return root;
	}
	
	/**
	 * Records every graph node linked to the cell as crossed; link items of other types are
	 * ignored.
	 */
	private void applyEdges(RouteState state, RoutableNode node) {
		boolean debug = RouterConfig.DEBUG;
		for(Iterator iterator = topology.getLinks(node).iterator(); iterator.hasNext();) {
			Link link = (Link)iterator.next();
			if(!(link.getItem() instanceof Node2))
				continue;
			Node2 vertex = (Node2)link.getItem();
			state.addCrossed(vertex);
			if(debug)
				break;
		}
	}
	
	/**
	 * Asks the current edge's end data whether the border between the two cells can be used in the
	 * given direction.
	 */
	private boolean canConnect(RoutableNode from, RoutableNode to, boolean reverse) {
		return context.endsOf(network.getCurrentEdge()).canConnect(ClassUtil.border(from, to), reverse);
	}
	
	private static double distanceBetween(RoutableNode from, RoutableNode to) {
		return to.getGeometry().distanceTo(from.getGeometry());
	}
	
	/**
	 * Answers from the cache when the cell has a set. Otherwise computeWeights both decides the
	 * answer and, on its first call for the cell, fills the set in the same loop, so later cached
	 * answers agree. With all weights zero nothing is cached and the answer is false.
	 */
	private boolean hasPendingSets(RoutableNode node) {
		if(siblingSets.containsKey(node))
			return !((Set)siblingSets.get(node)).isEmpty();
		return computeWeights(node) != null;
	}
	
	// Returns the three weights that apply to the node's links, or null if none applies.
	private double[] computeWeights(RoutableNode node) {
		boolean debug = RouterConfig.DEBUG;
		double vertexCost = lastParams.getVertexWeight();
		double branchCost = lastParams.getBranchWeight();
		double junctionCost = lastParams.getJunctionWeight();
		if(vertexCost == 0 && branchCost == 0 && junctionCost == 0)
			return null;
		HashSet collected;
		// Only the first call for a cell fills its set; later calls still compute the weights but
		// leave the cached set as it is.
		if(!siblingSets.containsKey(node)) {
			collected = new HashSet();
			siblingSets.put(node, collected);
			if(debug)
				collected = null;
		} else {
			collected = null;
		}
		double[] result = new double[3];
		boolean found = false;
		List list = topology.getLinks(node);
		Filter filter = context.getFilter();
		for(Iterator iterator = list.iterator(); iterator.hasNext();) {
			Link link = (Link)iterator.next();
			Object target = link.getItem();
			boolean positive = vertexCost > 0;
			if(debug)
				break;
			// A linked graph node counts when the context filter rejects it and it is not exempt;
			// exempt nodes add nothing.
			if(positive && target instanceof Node2 && !filter.accepts((Node2)target)) {
				Node2 vertex = (Node2)target;
				if(context.getExempt().isExempt(vertex))
					continue;
				// Each slot takes the configured weight, not a count, so several qualifying links
				// still give one value. For example, vertex weight 3, branch weight 0 and junction
				// weight 1, with links to one rejected node and one junction, give {3, 0, 1}.
				result[0] = vertexCost;
				found = true;
				if(collected == null)
					continue;
				collected.add(vertex);
				if(!debug)
					continue;
			}
			if(branchCost > 0 && target instanceof Layer.Branch) {
				result[1] = branchCost;
				found = true;
				if(collected == null)
					continue;
				collected.add(target);
				if(!debug)
					continue;
			}
			boolean junctionPositive = junctionCost > 0;
			if(junctionPositive && target instanceof Junction) {
				result[2] = junctionCost;
				found = true;
				if(collected == null)
					continue;
				collected.add(target);
			}
		}
		return found ? result : null;
	}
}
