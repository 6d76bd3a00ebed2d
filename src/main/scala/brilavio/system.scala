package brilavio

/** Class Abstract System. This abstract class provides the features needed to perform
 * distributed planning.
 */
abstract class AbstractSystem[Sys] {
  
   /** Type of a set of variables
   */
  type variableSet = List[Int]
  
  /** Get the identifiers of the variables involved in this system.
   */
  def getVariables(): variableSet
  
  /** Return the product of this system with that system, but projected on the set 
   * of variables v
   * @param that system on which the product is done
   * @param v set of variables represented as a list of integers from 0 (included) until the number of variables (not included) in increasing order.
   * @return the product of this system with the system that, but projected on the set of variables v.
   */
  def product(that: Sys, v: variableSet): Sys
  
  /** Project this system on the set of variables v.
    * @param v set of variables represented as a list of integers from 0 (included) until the number of variables (not included) in increasing order.
    */
    def projection(v: variableSet): Sys
  
  /** Return a copy of this system. 
   */
  def copy(): Sys
  
  /** Return a subset of constraints that covers the same set of solutions as the system, and form a shortest path.
   * @param constraints is used in the case of the weighted system to give the constraints of the instance.
   */
  def shortestPath(constraints: List[Sys]): Sys
  
  /** Check wether a system is empty, i.e. no assignment is a solution.
   */
  def isEmpty(): Boolean
  
  /** Display on the standard output stream useful information about the size of the system, for profiling purpose.
   */
  def displaySize(): Unit
  
}

/** Class Abstract Weighted System. This abstract class provides the features needed to perform
 * distributed planning with action costs. It extends the abstract system.
 */
abstract class AbstractWeightedSystem[Sys] extends AbstractSystem[Sys]{
  
   /** Ensure that the minimal weight of any solution is one.
   */
  def normalize(): Sys
}
