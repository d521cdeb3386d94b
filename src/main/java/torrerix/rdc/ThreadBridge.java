/*
 * Holds a caller-supplied semaphore and an error message that starts empty.
 */
package torrerix.rdc;

import java.util.concurrent.Semaphore;

class ThreadBridge{
    public Semaphore m_sem;
    public String    m_errorString = "";
    public ThreadBridge(Semaphore sem){
    	m_sem = sem;
    }
};
