/*
 * Checks every client each five seconds while holding the Main.m lock. It kicks clients that sent
 * more than the request limit since the previous check, pauses active clients idle too long and
 * then tries to start a game, and kicks clients whose inactivity count passes 5000. Their streams
 * are closed only after the lock is released.
 */
package dalrador;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Timer;

class ActivityMonitoringThread extends Thread implements ActionListener
{
	/**
	 * run only starts the timer and returns; the ticks call actionPerformed on the Swing
	 * event-dispatch thread.
	 */
	@Override
	public void run()
	{
		Timer timer = new Timer(5000/*every five seconds*/, this);
        timer.setInitialDelay(5000);
        timer.setRepeats(true);
        timer.start();
    }
		
	public void actionPerformed(ActionEvent arg0)
	{
		ArrayList<Client> to_delete = new ArrayList<>();

		try
		{
			Main.m.P(false);

			for (Client c : Main.clients)
			{
				c.incrementTimeOfInactivity();

				if (c.getNumberOfRequest() > Main.MAX_NUMBER_OF_REQUEST)
				{
					to_delete.add(c);
					Main.printLog(c.getPlayerName()+" has been kicked by DOSMonitor bot. Reason: flood.");
					c.send(Key.KICK+":");
				}

				// Reset on every tick, so the flood limit counts requests per five-second
				// interval.
				c.resetNumberOfRequest();
				
				if (c.isActive() && c.getTimeOfInactivity() > Main.MAX_TIME_OF_INACTIVITY)
				{
					c.setInactive();
					c.send(Key.STATE+":GO_TO_PAUSE");
					Main.broadcast(Key.STATE+":"+c.getPlayerName()+":PAUSE");
					Main.printLog(c.getPlayerName()+" has been turned to PAUSE by DOSMonitor bot. Reason: timeout.");
					Main.startGameIfEnoughReadyPlayers();
				}

				if (c.getTimeOfInactivity() > 5000)
				{
					to_delete.add(c);
					Main.printLog(c.getPlayerName()+" has been kicked by DOSMonitor bot. Reason: too long inactivity.");
					c.send(Key.KICK+":");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Released in finally so the lock is freed even when a send throws.
			Main.m.V();
		}
		
		// Closing waits until after the loop and V(). The client's own thread then sees its socket
		// closed and disconnects the player, once.
		if (to_delete.size() > 0)
		{
			for (Client del : to_delete)
			{
				del.closeStreams();
			}
		}
	}
}
