package com.evtania.app.pdf.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide pool of in-flight drawing tickets; listeners hear when drawing starts and when the
 * pool empties.
 */
public class DrawingState{
    private final List<Serializable> tickets = new ArrayList<>();
    private static DrawingState INSTANCE = null;
    private EventListener eventListener = null;


    private DrawingState(){

    }

    public static DrawingState getInstance(){
        if (INSTANCE == null)
            INSTANCE = new DrawingState();
        return INSTANCE;
    }

    /**
     * borrow a ticket
     * @param ticket -for borrow
     * @return if same ticket exists return null, if ticket is null depend on the tickets pool state to decide if return null,
     * if success borrow ticket return it's reference to caller
     */
    Object borrow(Serializable ticket){
        Object result= null;
        if (tickets.isEmpty() || !tickets.contains(ticket)) {
            boolean success = tickets.add(ticket);
            if (success && this.eventListener != null)
                this.eventListener.onDrawingStart();
            result = success ? ticket : null;
        }
        return result;
    }

    public void clear(){
        // Fires onDrawingFinished even if nothing was borrowed.
        tickets.clear();
        if (this.eventListener != null)
            this.eventListener.onDrawingFinished();
    }

    public boolean finished(){
        return tickets.isEmpty();
    }

    /**
     * safely return a ticket, all borrowed ticket should return back complete the calling circle
     * @param ticket
     */
    boolean safeReturn(Serializable ticket){
        boolean isReturnBack = !tickets.isEmpty()
                            && tickets.contains(ticket)
                            && tickets.remove(ticket);
        if (tickets.isEmpty() && this.eventListener != null)
            this.eventListener.onDrawingFinished();
        return isReturnBack;
    }


    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public interface EventListener{
        void onDrawingStart();
        void onDrawingFinished();
    }
}
