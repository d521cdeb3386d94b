/*
 * Declares only the constant PORT, whose value is 9.
 */
package torrerix.rdc;

public class WakeOnLan
{
    public static final int PORT = 9;
}
