package unnamed;

import com.trantorgames.Jumpmania;

// Ends the application with an exit code.
public class ExitTask
{
    private Jumpmania midlet;

    public ExitTask(Jumpmania midlet)
    {
        this.midlet = midlet;
    }

    public void execute(int code)
    {
        midlet.destroyApp(false);
    }
}
