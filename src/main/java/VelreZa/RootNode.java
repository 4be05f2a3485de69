/*
 * Tree root of type 6, with empty name and value and no segment, matched in path lookups only by
 * the name root.
 */
package VelreZa;

class RootNode
  extends EdiNode
{
  @Override
  public String getName()
  {
    return "";
  }
  
  @Override
  public String getValue()
  {
    return "";
  }
  
  @Override
  public int getType()
  {
    return 6;
  }
  
  @Override
  public Segment getSegment()
  {
    return null;
  }
  
  @Override
  public boolean matchesName(String name)
  {
    return "root".equals(name);
  }
}
