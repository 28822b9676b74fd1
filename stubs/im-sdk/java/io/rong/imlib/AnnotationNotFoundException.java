// Stand-in for the IM SDK: thrown when a message class registered without its @MessageTag.
package io.rong.imlib;

public class AnnotationNotFoundException extends RuntimeException {
    public AnnotationNotFoundException(String message) {
        super(message);
    }
}
