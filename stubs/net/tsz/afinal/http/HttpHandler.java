// Stand-in for afinal's net.tsz.afinal.http.HttpHandler (the handle of a running request; stop() cancels it).
package net.tsz.afinal.http;

public class HttpHandler<T> {
	private volatile boolean stop = false;

	public void stop() {
		stop = true;
	}

	public boolean isStop() {
		return stop;
	}
}
