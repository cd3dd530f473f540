/*
 * Holds a broadcast's current state and last error, and lets one thread block until another moves
 * the state to a wanted value. Every state change goes through setState, which holds this object's
 * monitor and calls notifyAll so waitForState re-checks. IDLE ends any wait. Errors are stored and
 * handed out as new WOWZError instances built from the given one.
 */
package com.lanteza.gocoder.sdk.api.status;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;

public class WOWZBroadcastStatus {

    public static enum BroadcastState
    {
        IDLE( "IDLE" ),
        READY( "READY" ),
        BROADCASTING( "BROADCASTING" );

        private String  name;

        private BroadcastState( String name )
        {
            this.name = name;
        }
    }

    private BroadcastState   mBroadcastState   = BroadcastState.IDLE;
    private WOWZError        mLastError;

    public WOWZBroadcastStatus( BroadcastState state )
    {
        mBroadcastState = state;
    }

    public WOWZBroadcastStatus( BroadcastState state, WOWZError error )
    {
        mBroadcastState = state;
        mLastError = error;
    }

    public WOWZBroadcastStatus()
    {
        this( BroadcastState.IDLE, null );
    }


    public synchronized BroadcastState getState()
    {
        return mBroadcastState;
    }

    public synchronized void setState( BroadcastState state )
    {
        mBroadcastState = state;
        notifyAll();
    }


    public WOWZError getLastError()
    {
        return getLastError( false );
    }

    /**
     * Returns null when nothing is stored. With clear true the error goes out through
     * clearLastError and is dropped; otherwise a new instance is returned and the stored one
     * stays.
     */
    public WOWZError getLastError( boolean clear )
    {
        if ( mLastError == null ) return null;

        return (  clear ? clearLastError() :  new WOWZError( mLastError ) );
    }

    public void setError( WOWZError error )
    {
        if ( error == null )
        {
            this.mLastError = null;
        }
        else
        {
            this.mLastError =  new WOWZError( error );
        }
    }

    public WOWZError clearLastError()
    {
        WOWZError lastError = null;
        if ( mLastError != null ) lastError = new WOWZError( mLastError );

        mLastError = null;

        return lastError;
    }

    /**
     * The error is cleared before the state changes, so threads woken by setState find it already
     * gone.
     */
    public WOWZError clearLastError( BroadcastState state )
    {
        WOWZError lastError = clearLastError();

        setState( state );

        return lastError;
    }

    public void set( BroadcastState state, WOWZError error )
    {
        setState( state );
        setError( error );
    }

    /**
     * A null source is ignored. A source with no error clears this one's error. The state is
     * applied last through setState so waiters are woken.
     */
    public void set( WOWZBroadcastStatus status )
    {
        if ( status != null )
        {
            mLastError = null;
            if ( status.mLastError != null)
            {
                mLastError = new WOWZError( status.mLastError );
            }

            setState( status.getState() );
        }
    }

    /**
     * Example: setAndWaitForState(READY, BROADCASTING) sets READY, then blocks until another
     * thread sets BROADCASTING or IDLE, and returns whichever came.
     */
    public BroadcastState setAndWaitForState( BroadcastState state, BroadcastState desiredState )
    {
        setState( state );
        return waitForState( desiredState );
    }

    /**
     * Returns the state that ended the wait, so a caller compares it with desiredState to tell
     * success from a drop to IDLE. Interrupts are caught and the loop keeps waiting.
     */
    public synchronized BroadcastState waitForState( BroadcastState desiredState )
    {
        while ( mBroadcastState != desiredState && mBroadcastState != BroadcastState.IDLE )
        {
            try
            {
                wait();
            }
            catch ( InterruptedException e )
            {
            }
        }

        return mBroadcastState;
    }


    public synchronized boolean isIdle()
    {
        return mBroadcastState == BroadcastState.IDLE;
    }


    public synchronized boolean isReady()
    {
        return mBroadcastState == BroadcastState.READY;
    }

    public synchronized boolean isBroadcasting()
    {
        return mBroadcastState == BroadcastState.BROADCASTING;
    }

    public String toString() {

        StringBuffer sb = new StringBuffer();

        // A null state prints as the text null instead of throwing.
        sb.append( "Broadcast state                     : " + (  ( mBroadcastState == null ) ? null : mBroadcastState.toString()  ) );

        if ( mLastError != null )
        {
            sb.append( "\n" + mLastError.toString() );
        }

        return sb.toString();
    }

}
