/*
 * Runs a grid search for a Unit at construction. initNodes builds one node per costs cell, and
 * search expands the neighbours given by offsets. buildRoute then follows parent links from the
 * target into route, a Vector of byte[]{x, y} steps without the start, empty if the target was not
 * reached. Out-of-grid cells, costs above 256 and cells in path other than the target are skipped;
 * otherwise each step counts 1.
 */
package jdev;

import java.util.Vector;

public class PathFinder {
    public PathFinder(Unit unit, Vector path, byte startX, byte startY, byte targetX, byte targetY, byte offsets[][], int costs[][])
    {
        this.path = new Vector();
        this.startX = startX;
        this.startY = startY;
        this.targetX = targetX;
        this.targetY = targetY;
        this.unit = unit;
        this.offsets = offsets;
        this.costs = costs;
        open = new Vector(10);
        closed = new Vector(10);
        this.path = path;
        initNodes();
        search();
        buildRoute();
    }

    /**
     * Open is not sorted: a node goes first only if it scores at most the current first, else
     * last. search expands whatever sits first, which is not always the lowest score.
     */
    private void addOpen(Node node)
    {
        node.state = 1;
        if(open.size() == 0)
        {
            open.addElement(node);
            return;
        }
        if(node.score <= ((Node)open.elementAt(0)).score)
        {
            open.insertElementAt(node, 0);
        } else
        {
            open.addElement(node);
        }
    }

    private Node peekOpen()
    {
        if(open.size() == 0)
        {
            return null;
        } else
        {
            return (Node)open.elementAt(0);
        }
    }

    /**
     * Grid sides must fit in a byte, because the loop counters are bytes. The start node lies
     * outside the grid with the highest int score, so the first neighbour added goes ahead of it.
     */
    void initNodes()
    {
        open.removeAllElements();
        closed.removeAllElements();
        nodes = new Node[costs.length][costs[0].length];
        for(byte row = 0; row < costs.length; row++)
        {
            for(byte col = 0; col < costs[0].length; col++)
            {
                nodes[row][col] = new Node(null, col, row);
            }

        }

        current = new Node(null, startX, startY);
        current.score = 0x7fffffff;
        addOpen(current);
    }

    void release()
    {
        open = null;
        closed = null;
        route = null;
        nodes = null;
        current = null;
        offsets = null;
    }

    void buildRoute()
    {
        route = null;
        route = new Vector(10);
        // Only a target closed by search counts; if start equals target, search never loops and
        // route stays empty.
        Node node = nodes[targetY][targetX];
        if(nodes[targetY][targetX].state != 2)
        {
            return;
        }
        // The walk ends at the parentless start node, which is left out.
        for(; node.parent != null; node = node.parent)
        {
            route.insertElementAt(new byte[] {
                node.x, node.y
            }, 0);
        }

    }

    public void search()
    {
        while(targetX != current.x || targetY != current.y)
        {
            for(int i = 0; i < offsets.length; i++)
            {
                byte nx = (byte)(offsets[i][0] + current.x);
                byte ny = (byte)(offsets[i][1] + current.y);
                if(nx < 0 || nx >= costs[0].length || ny < 0 || ny >= costs.length || nx == current.x && ny == current.y || costs[ny][nx] > 256)
                {
                    continue;
                }
                boolean blocked = false;
                for(int j = 0; j < path.size(); j++)
                {
                    byte cell[] = (byte[])path.elementAt(j);
                    // Cells already in path are blocked unless they are the target itself.
                    if(nx == cell[0] && ny == cell[1] && (cell[0] != targetX || cell[1] != targetY))
                    {
                        blocked = true;
                        break;
                    }
                }

                if(blocked)
                {
                    continue;
                }
                Node node = nodes[ny][nx];
                if(node.state == 2)
                {
                    continue;
                }
                if(node.state == 0)
                {
                    node.state = 1;
                    node.parent = current;
                    updateCost(node);
                    addOpen(node);
                    continue;
                }
                // A node already open takes current as parent only if its score does not rise; it
                // is then re-inserted through addOpen.
                Node oldParent = node.parent;
                node.parent = current;
                int oldScore = node.score;
                updateCost(node);
                if(node.score > oldScore)
                {
                    node.parent = oldParent;
                    updateCost(node);
                } else
                {
                    open.removeElement(node);
                    addOpen(node);
                }
            }

            open.removeElement(current);
            // With no open node left, the target was never reached and stays unclosed.
            if(open.size() == 0)
            {
                return;
            }
            closed.addElement(current);
            current.state = 2;
            current = peekOpen();
        }

        if(current.state != 2)
        {
            current.state = 2;
            closed.addElement(current);
        }
    }

    /**
     * Score is the steps from the start plus the Manhattan distance to the target, and parent must
     * be set. A node at (3,4), with target (5,1) and parent distance 2, gets distance 3 and score
     * 8.
     */
    private void updateCost(Node node)
    {
        int i = Math.abs(node.x - targetX) + Math.abs(node.y - targetY);
        node.distance = node.parent.distance + 1;
        node.score = node.distance + i;
    }
    Vector path;
    Vector route;
    protected Node nodes[][];
    byte startX;
    byte targetX;
    byte startY;
    byte targetY;
    Vector open;
    Vector closed;
    Node current;
    protected Unit unit;
    protected byte offsets[][];
    protected int costs[][];

    class Node
    {
        /**
         * 0 unvisited, 1 open, 2 closed.
         */
        byte state;
        byte x;
        byte y;
        int score;
        int distance;
        Node parent;
        public Node(Node n, byte x, byte y)
        {
            state = 0;
            score = 0;
            distance = 0;
            parent = n;
            this.x = x;
            this.y = y;
        }
    }
}
