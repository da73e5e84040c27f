/*
 * Scrapes a per-session key from the site's front page and uses it to cast votes on articles
 * through a backend URL. getBasekey downloads the page on a background thread, extracts the
 * base_key value and posts it to a Handler that stores it in a static field, retrying on a fresh
 * thread after failures. vote reads that field, sending nothing and showing an error toast while
 * it is still null. Its worker thread reports the outcome back to the calling thread as a Message
 * whose Bundle holds the text to show and a success flag.
 */
package com.belleren.meneame.actions;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belleren.meneame.Constants;
import com.belleren.meneame.data.MeneameRssItem;
import com.belleren.meneame.utils.Callable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

public class Actions {
	/**
	 * Null until getBasekey's Handler stores a key; each later success overwrites it.
	 */
	private static String base_key;

	public static void getBasekey(int pAttempts) {
		// Created on the calling thread, which therefore needs a Looper; handleMessage and the
		// write to base_key run there, not on the download thread.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				base_key = message.getData().getString(
						Constants.ARGUMENT);
			}
		};

		class GetBasekeyThread extends Thread {
			private int mAttemptsRemaining;

			public GetBasekeyThread(int pAttemptsRemaining) {
				mAttemptsRemaining = pAttemptsRemaining;
			}

			@Override
			public void run() {
				Log.d("MIAPP", "Intento de obtener key");
				boolean error = false;
				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpGet httpget = new HttpGet("http://www.meneame.net/");
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					String resString = sb.toString();
					is.close();
					// The lazy .*? stops at the first closing quote, and find takes the first such
					// match on the page.
					Pattern p = Pattern.compile("base_key=\".*?\"");
					Matcher m = p.matcher(resString);
					if (m.find()) {
						Message message = new Message();
						Bundle data = new Bundle();
						String key = m.group();
						// Offset 10 skips the prefix base_key=" and the minus one drops the
						// closing quote: a match base_key="abc" of length 14 gives substring(10,
						// 13), which is abc.
						data.putString(Constants.ARGUMENT,
								key.substring(10, key.length() - 1));
						message.setData(data);
						handler.sendMessage(message);
					} else {
						error = true;
					}
				} catch (IOException e) {
					error = true;
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
				// Each retry is a new thread carrying the decremented count: starting from 3,
				// failures leave 2, then 1, then 0, so at most three requests are made.
				if (error) {
					mAttemptsRemaining--;
					if (mAttemptsRemaining != 0)
						new GetBasekeyThread(mAttemptsRemaining).start();
				}
			}
		}

		GetBasekeyThread downloadThread = new GetBasekeyThread(pAttempts);
		downloadThread.start();
	}
	
	public static void vote(final Context pContext, final MeneameRssItem pArticle, final Callable pSuccessCallable) {
		// Only a performed vote bumps the local count by one and then calls the callback, so the
		// callback sees the updated count.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				Toast.makeText(pContext, message.getData().getString(Constants.ARGUMENT), Toast.LENGTH_SHORT).show();
				if (message.getData().getBoolean(Constants.ARGUMENT_VOTE_PERFORMED, false))
				{
					pArticle.setNumVotes(pArticle.getNumVotes() + 1);
					pSuccessCallable.call();
				}
			}
		};

		if (base_key == null)
		{
			Toast.makeText(pContext, "Error al realizar el voto, actualiza la lista de noticias y vuelve a intentarlo", Toast.LENGTH_SHORT).show();
		}
		else
		{
			class VoteThread extends Thread {
				@Override
				public void run() {
					Message message = new Message();
					Bundle data = new Bundle();
					HttpClient httpclient = new DefaultHttpClient();
					try {
						httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
						HttpGet httpget = new HttpGet("http://www.meneame.net/backend/menealo.php?id=" + pArticle.getId() + "&user=0&key=" + base_key + "&l=0&u=");
						HttpResponse response = httpclient.execute(httpget);
						HttpEntity entity = response.getEntity();
						InputStream is = entity.getContent();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(is), 8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						String resString = sb.toString();
						is.close();
						JSONObject json = new JSONObject(resString);
						// Any error key counts as a failed vote, even an empty one; the message's
						// first letter is lowercased to follow the fixed prefix, so Foo becomes
						// foo.
						if (json.has("error"))
						{
							String error = json.getString("error");
							if (error.length() > 0)
								error = error.substring(0, 1).toLowerCase().concat(error.substring(1));
							data.putString(Constants.ARGUMENT, "Error al realizar el voto, " + error);
							data.putBoolean(Constants.ARGUMENT_VOTE_PERFORMED, false);
						}
						else
						{
							data.putString(Constants.ARGUMENT, "Voto contabilizado correctamente");
							data.putBoolean(Constants.ARGUMENT_VOTE_PERFORMED, true);
						}
					} catch (IOException e) {
							data.putString(Constants.ARGUMENT, "Error al realizar el voto, no se pudo establecer conexión con el servidor");
							data.putBoolean(Constants.ARGUMENT_VOTE_PERFORMED, false);
					} catch (JSONException e) {
							data.putString(Constants.ARGUMENT, "Error al realizar el voto, el servidor no ha devuelto la respuesta esperada");
							data.putBoolean(Constants.ARGUMENT_VOTE_PERFORMED, false);
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
					// Sent after finally, so the IOException, JSONException and success paths each
					// deliver one message.
					message.setData(data);
					handler.sendMessage(message);
				}
			}
			VoteThread downloadThread = new VoteThread();
			downloadThread.start();		
		}
	}
}
