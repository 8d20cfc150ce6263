package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline routing engine that numerically solves shortest or least-cost paths
 * through the node graph between the current and destination locations.
 */
class PathPlanner {
	
	/**
	 * Added to a step's cost when the route turns by more than about 45 degrees at a node; see
	 * turnCost.
	 */
	static int turnPenalty=50;
	/**
	 * Chooses the floor-change cost for transfer types that transferCost does not match: 100000
	 * when true, 500 when false.
	 */
	static boolean strictPenalty=true;

    /**
     * A node within the internal representation of the node graph to perform route calculations through
     */
    static class PathNode {
        final int id;
        private final double rawX;
        private final double rawY;
        private final double scaledX;
        private final double scaledY;
        final FloorMap floor;
        int distance = -1; //Distance between this node and the start of the route
        Area link = null; //Area information for this node
        PathNode previous = null; //Preceeding node to this node in the route
        public List<PathNode> edges = new ArrayList<>(); //Edges which connect this node
        /**
         * Set once a node's edges have been relaxed. queued marks that the node is already in the
         * open list, so it is added only once.
         */
        boolean visited = false;
        boolean queued = false;
        
        public PathNode(LocationPoint node, FloorMap map) {
            id = node.id;
            rawX = node.x;
            rawY = node.y;
            scaledX = node.getLongitude();
            scaledY = node.getLatitude();
            this.floor = map;
            this.link = node.area;
        }
        
        public double getX(){
        	return scaledX;
        }
        public double getY(){
        	return scaledY;
        }
    }

    /**
     * When false, nodes outside "cross" areas get a large penalty on routes within one floor;
     * when true, only nodes in "not_cross" areas get it.
     */
    static boolean transferEnabled;

    /**
     * Counts, going back along the route, the steps where a node and its predecessor
     * belong to areas with the same number
     * @param node last node of the route
     * @return number of such steps
     */
    static int countFloorChanges(PathNode node){ 
    	// Recursion depth equals the number of nodes back to the origin. It relies on the previous
    	// chain set by findRoute ending at a node with no predecessor.
    	if(node.previous==null)return 0;
        if(node.link != null&&node.previous.link!=null&&node.link.number!=null&&node.previous.link.number!=null && node.link.number.equals(node.previous.link.number)){
            return countFloorChanges(node.previous)+1;
        }
    	return countFloorChanges(node.previous);
    }
    
    /**
     * Calculates the edge weight between two nodes
     * @param a
     * @param b
     * @return the transfer cost if nodes are on different floors, otherwise 100000 for areas to avoid
     * or the Manhattan distance between the nodes
     */
    static int edgeCost(PathNode a,PathNode b){
    	if(a.floor.floorLevel!=b.floor.floorLevel){
    		return transferCost(a,b,RoutingManager.routeMode);
    	}else{
    		// The 100000 penalty is a cost, not a block: such nodes are still used when no cheaper
    		// path exists.
    		if(!transferEnabled){
    			if(a.link!=null&&!"cross".equals(a.link.alias))return 100000;
    			if(b.link!=null&&!"cross".equals(b.link.alias))return 100000;
    		}
    		if(transferEnabled){
    			if(a.link!=null&&"not_cross".equals(a.link.alias))return 100000;
    			if(b.link!=null&&"not_cross".equals(b.link.alias))return 100000;
    		}
    		// Manhattan distance in raw coordinates, truncated: (0,0) to (3.6,4.7) gives 8.3,
    		// stored as 8.
    		return (int)(Math.abs(a.rawX-b.rawX)+Math.abs(a.rawY-b.rawY));
    	}
    }
    
    /**
     * Cost of changing floors at node a, depending on its transfer type and the route mode
     */
    static int transferCost(PathNode a,PathNode b,int mode){
        int maxv=strictPenalty?100000:500;
        String current="";
        String other="";
        if(a.link!=null&&a.link.number!=null)current=a.link.number;
        // other stays null when the predecessor's area has no number; the literal-first equals
        // calls below accept that.
        if(a.previous!=null&&a.previous.link!=null)other=a.previous.link.number;
    	switch(mode){
    	case 6:
            if ("stair".equals(current) || "stairs".equals(current)) {
                // Cost grows with earlier same-number steps on the route so far: two such steps
                // give 1.2^2 * 6000 = 8640. It reads a.previous, so it only has meaning during
                // findRoute.
                return (int) (Math.pow(1.2, countFloorChanges(a)) * 6000);
            }
            if("escalator".equals(current)){
                return 3000;
            }
            if("elevator".equals(current)){
                return 10;
            }
    		return maxv;
    	case 7:
            if ("stair".equals(current) || "stairs".equals(current)) {
                return (int) (Math.pow(1.2, countFloorChanges(a)) * 6000);
            }
            if("escalator".equals(current)){
                return 10;
            }
            if("elevator".equals(current)){
            	// An elevator node whose predecessor is also an elevator node costs 150 instead of
            	// 15000.
            	if("elevator".equals(other)){
            		return 150;
            	}
                return 15000;
            }
            return maxv;
    	case 8:
            if ("stair".equals(current) || "stairs".equals(current) || "escalator".equals(current)) {
                return 500;
            }
            if("elevator".equals(current)){
            	// Large enough that this mode takes an elevator only when no other floor change is
            	// reachable.
            	return 10000000;
            }
            return maxv;
    	case 9:
    		if ("stair".equals(current) || "stairs".equals(current)) {
                return 10;
    		}
            if("escalator".equals(current)){
                return 3000;
            }
            if("elevator".equals(current)){
            	if("elevator".equals(other)){
            		return 150;
            	}
                return 15000;
            }
            return maxv;
    	case 10:
            if ("stair".equals(current) || "stairs".equals(current)) {
                return (int) (Math.pow(1.2, countFloorChanges(a)) * 6000);
            }
            if("escalator".equals(current)){
                return 3000;
            }
            if("elevator".equals(current)){
            	if("elevator".equals(other)){
            		return 150;
            	}
                return 15000;
            }
            return maxv;
    	default:
    		return maxv;
    	}
    }
    /**
     * a is the node before b. At the origin a is null, so there is no turn and the cost is 0.
     */
    private static int turnCost(PathNode a, PathNode b , PathNode c){
        if(a!=null&&b!=null&&c!=null){
            double dac=(a.rawX-c.rawX)*(a.rawX-c.rawX)+(a.rawY-c.rawY)*(a.rawY-c.rawY);
            double dab=(a.rawX-b.rawX)*(a.rawX-b.rawX)+(a.rawY-b.rawY)*(a.rawY-b.rawY);
            double dbc=(b.rawX-c.rawX)*(b.rawX-c.rawX)+(b.rawY-c.rawY)*(b.rawY-c.rawY);
            // Cosine of the heading change at b, from the law of cosines. Straight
            // (0,0),(1,0),(2,0): dac=4, cosv=1, no penalty. Right angle (0,0),(1,0),(1,1): dac=2,
            // cosv=0, penalty. A zero-length segment gives 0/0 = NaN, which fails the test, so
            // there is no penalty.
            double cosv=-(dab+dbc-dac)/(Math.sqrt(dab*dbc)*2);
            if(cosv<0.7){//45 degree
                return turnPenalty;
            }
        }
        return 0;
    }
    /**
     * Performs a Dijkstra's single-source shortest path algorithm from a given origin node (the starting location) to a target node
     * (the destination of the route). The cost is 0 at the origin and unset (-1) at all other nodes. Each step takes the queued,
     * unvisited node with the lowest cost and lowers the cost of its neighbours where the path through it is cheaper.
     * This continues until the target node is reached or no reachable unvisited node is left.
     * @param nodes List of nodes to use within the calculation
     * @param a Origin node of the route
     * @param b Destination node of the route
     * @param allowImpossible If false, the method always returns false
     * @return allowImpossible if both nodes are in the list, false otherwise
     */
    static boolean findRoute(List<PathNode> nodes,PathNode a,PathNode b,boolean allowImpossible){
        int d = Integer.MAX_VALUE;
        //Early abort if empty graph
        if(nodes==null)return false;
        //Early abort if destination not specified or start point not specified
        if(a==null||b==null)return false;
        boolean foundStart = false;
        boolean foundEnd=false;
        //Restore graph to default state
        for(PathNode n : nodes)
        {
            // Nodes are matched by identity. Nodes outside the list keep their old distance,
            // visited and previous values.
            if(n==a){
            	n.distance=0;
                foundStart=true;
            }else{
                n.distance=-1;
                if(n==b)foundEnd=true;
            }
            n.queued=false;
            n.visited=false;
            n.previous=null;
        }
        //If impossible to find either node, early abort
        if(!foundStart ||!foundEnd)return false;
        // This open list never shrinks: visited nodes stay in it and are skipped by the scan
        // below, so each pick is linear in its size.
        List<PathNode> curr = new ArrayList<PathNode>();
        curr.add(a);
        PathNode next = null;
        outer:
        for(int i=0;i<nodes.size();i++) //At most one iteration per node
        {
            d = Integer.MAX_VALUE;
            next = null;
            //Pick the queued, unvisited node with the lowest cost
            for(PathNode n : curr)
            {
                if(n.distance<d&&n.distance!=-1&&!n.visited)
                {
                    next = n;
                    d = n.distance;
                }
            }
            //No reachable unvisited node left
            if(d==-1||next==null)break outer;
            //Destination reached
            if(next==b&&allowImpossible)return true;
            //Relax the edges to each unvisited neighbour
            List<PathNode> neighbours = next.edges;
            for(int j=0;j<neighbours.size();j++){
            	if(neighbours.get(j).visited)continue;
            	boolean bypass=false;
            	//Handles routing between floor transfer points differently according to the route mode
            	if(neighbours.get(j).link!=null&&neighbours.get(j).link.alias!=null&&neighbours.get(j).link.alias.equals("transfer")&&neighbours.get(j).link.number!=null){
            		// Transfer nodes numbered "through" are never skipped, and in route mode 0
            		// only "wheel-elevator" nodes are tested. The test depends only on the
            		// neighbour and the mode, so a skipped node stays unreachable for the whole
            		// search.
            		if(!neighbours.get(j).link.number.equals("through")&&(RoutingManager.routeMode!=0||neighbours.get(j).link.number.equals("wheel-elevator"))){
            			switch(RoutingManager.routeMode){
            			case 1:
            				// contains also matches longer numbers such as "stairs".
            				bypass=!neighbours.get(j).link.number.contains("stair")&&!neighbours.get(j).link.number.contains("non-wheel");
            				break;
            			case 2:
            				bypass=!neighbours.get(j).link.number.equals("escalator")&&!neighbours.get(j).link.number.equals("non-wheel");
            				break;
            			case 3:
            				bypass=!neighbours.get(j).link.number.equals("elevator")&&!neighbours.get(j).link.number.equals("non-wheel");
            				break;
            			case 4:
            				// && binds tighter than ||: a node is skipped when it contains "stair"
            				// and is not "non-wheel", or when it equals "wheel-elevator".
            				bypass=neighbours.get(j).link.number.contains("stair")&&!neighbours.get(j).link.number.equals("non-wheel")||neighbours.get(j).link.number.equals("wheel-elevator");
            				break;
            			case 5:
            				bypass=!neighbours.get(j).link.number.equals("elevator")&&!neighbours.get(j).link.number.equals("wheel-elevator");
            				break;
            			case 6:
            			case 7:
            			case 8:
            			case 9:
            			case 10:
            				bypass=neighbours.get(j).link.number.equals("wheel-elevator");
            				break;
            			default:
            				// Unknown modes skip every tested transfer node.
            				bypass=true;
            				break;
            			}
            		}
            		if(!bypass&&next.link!=null&&next.link.alias!=null){
            			next.link.alias.equals("transfer"); //result unused
            		}
            	}
            	if(bypass)continue;
            	//Calculate the distance from the node and the neighbours, take into account whether a path curves sharply
                int tentativeTravel = next.distance+edgeCost(next,neighbours.get(j))+turnCost(next.previous,next,neighbours.get(j));
            	// -1 means unset. The strict < keeps the first predecessor found when costs are
            	// equal.
            	if(neighbours.get(j).distance==-1||tentativeTravel<neighbours.get(j).distance)
            	{
            		neighbours.get(j).distance=tentativeTravel;
            		neighbours.get(j).previous=next;
            		if(!neighbours.get(j).queued)
            		{
            			neighbours.get(j).queued=true;
            			curr.add(neighbours.get(j));
            		}
            	}
            }
            next.visited=true;
        }
        if(allowImpossible)return true;
        return false;
    }
}
