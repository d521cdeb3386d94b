/*
 * Base for background file jobs: Execute does nothing here, and Abord raises a flag that
 * subclasses poll through IsAbording.
 */
package torrerix.rdc;

public class FilesJob
{
	private boolean _bAbording;

	public FilesJob() { _bAbording=false; }
	public void Abord() { _bAbording=true; }
	public boolean IsAbording() { return _bAbording; }
	public void Execute(FilesTransfertActivity activity) { }
}
