/*
 * Holds a grid position as two int coordinates, both starting at zero; two GridPoints are equal
 * when each coordinate matches after Math.round.
 */
package app.circuit;

public class GridPoint
{
	public int gridX=0,gridY=0;
	public GridPoint()
	{
    }
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof GridPoint))
			return false;
		GridPoint other=(GridPoint)obj;
		if((Math.round(other.gridX)==Math.round(gridX))&&(Math.round(other.gridY)==Math.round(gridY)))
		return true;
		else 
	   return false;
	}
	
	@Override
	public int hashCode()
	{
		return this.gridX%1<<16|((this.gridY%1<<16)<<16);
	}
}
