/*
 * Links each pair of systems that share a variable and passes messages between linked systems; the
 * first message from i to j is i projected onto the variables it shares with j. updateSystems
 * folds each incoming message into its target system by product. extractSolution then walks the
 * links breadth-first from system 0 and fixes one plan per system. The neighbours field must be
 * set before messages, because initMessages reads it.
 */
package brilavio
import scala.collection.mutable.{Queue,HashMap}

class BasicInteraction[Sys <: AbstractSystem[Sys]]
(systems: Array[Sys]) 
 extends NonStructuredGraph[Sys](){
    
  val numSys = systems.length;
  
  // two systems are neighbours when they share at least one variable
  private def constNeighbours(): Array[List[Int]] = {
    val neighbours = new Array[List[Int]](numSys)
    List.range(0,numSys).foreach{
      i => neighbours(i) = List.empty[Int]
           List.range(0,numSys).filter(_ != i).foreach{
             // The filter keeps the variables of i that j also has. For example, i over {a,b} and
             // j over {b,c} share b, so j is added to i's list.
             j => if(!systems(i).getVariables.filter{
    	                            case x => systems(j).getVariables.contains(x)}.isEmpty && 
    	                            !neighbours(i).contains(j)) 
    	                            neighbours(i) = j :: neighbours(i)
} 
}  
    return neighbours
  } 
  
  val neighbours = constNeighbours

  // initial message i -> j: system i projected onto the variables shared with j
  private def initMessages(): HashMap[(Int,Int),Sys] = {
    val messages = HashMap.empty[(Int,Int),Sys]
    List.range(0,numSys).foreach{
      i=> neighbours(i).foreach{
        j=> messages += ((i,j)->systems(i).projection(systems(j).getVariables.filter(
            systems(i).getVariables.contains(_))))
}
}               
    return messages
  }
    
  /**
   * This stays below neighbours: while initMessages runs, a later-declared neighbours would still
   * be null.
   */
  val messages = initMessages
  
  def getSystem(id: Int) = {
    systems(id)
  }
  
  def updateSystem(id: Int,sys:Sys) = {
    systems(id) = sys
  }
  
  def getNeighbours(id: Int) = {
    neighbours(id)
  }
  
  def getMessage(from: Int,to: Int) = {
    messages((from,to))
  }
  
  def updateMessage(from: Int,to: Int,mes: Sys) = {
    messages((from,to)) = mes
  }
  
  def updateSystems() = {
    List.range(0,numSys).foreach{
      id => neighbours(id).foreach{
        // Each neighbour's message to id is multiplied into systems(id) over that message's own
        // variables, one after another.
        from => systems(id) = systems(id).product(messages((from,id)),messages((from,id)).getVariables) 
}
}
  }  
 
  def extractSolution(): Boolean = {
    
    val plans=HashMap.empty[Int,Sys]
    val nexts=Queue.empty[Int]
    nexts.enqueue(0)
    
    while(nexts.nonEmpty){
      val current=nexts.dequeue
      var neighboursPlans=List.empty[Sys]
      neighbours(current).foreach{
        // A neighbour that already has a plan passes that plan on as a constraint; a neighbour
        // without one is queued to be planned later.
        case n => if(plans.contains(n))neighboursPlans=plans(n)::neighboursPlans
                  else nexts.enqueue(n)    
}
      val plan=systems(current).shortestPath(neighboursPlans)
      plans(current)=plan
      systems(current)=plan     
}
 
    var res=List.empty[Sys]
    var exists=true
    plans.keys.foreach{case id => res=plans(id)::res; 
                            if(plans(id).isEmpty) exists=false}
    // The result is true only when no plan stored during the walk is empty.
    return exists
}

  override def equals(obj: Any)={
    obj match {
			case that: BasicInteraction[Sys] =>
			  // Only the systems are compared, index by index; neighbours and messages are not.
			  if(that.numSys != numSys) false
			  else{
			    var isEqual=true
			    List.range(0,numSys).foreach{
			      i=> isEqual=(isEqual && this.systems(i)==that.getSystem(i))
			    }
			    isEqual
			  }
			case other => false
		}
  }
  
  

}
