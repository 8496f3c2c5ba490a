/*
 * Declares an empty class with no fields or methods.
 */
package dk.quamevan.recordbeater.common.stepdetection;

public class StepsPerMinAlgorithm {

}
