// The Print Station's connection page: pairs this browser by the code the station shows, then
// lists the printers it was granted and sends a test print to one.
(function () {
  'use strict';
  const client = globalThis.SharedPrintClient;
  const element = id => document.getElementById(id);

  function say(text, error) {
    element('message').textContent = text;
    element('message').className = error ? 'error' : '';
  }

  // The station's link carries {"storeId": ...} after '#', which the browser never sends.
  function linkedStore() {
    try {
      return JSON.parse(new TextDecoder().decode(client.decode(location.hash.slice(1)))).storeId || '';
    } catch (ignored) {
      return '';
    }
  }

  // Shows the granted printers; false when the saved connection is no longer accepted.
  async function connected(station, saved, key) {
    const connection = await client.open(station, saved);
    let capabilities;
    try {
      capabilities = connection && await client.outputs(connection);
    } catch (error) {
      if (error.code !== 'CLIENT_DENIED') throw error;
    }
    if (!capabilities) {
      localStorage.removeItem(key);
      return false;
    }
    element('pair').hidden = true;
    element('verify').hidden = true;
    element('printers').hidden = false;
    const list = element('outputs');
    list.replaceChildren();
    for (const output of capabilities.outputs) {
      const button = document.createElement('button');
      button.textContent = 'Print a test';
      button.disabled = !output.available;
      button.addEventListener('click', async () => {
        button.disabled = true;
        say('Printing a test on ' + output.name + '…');
        try {
          const job = await client.testPrint(station, connection, capabilities.store, output);
          say(job.message, job.state !== 'SENT_TO_PRINTER');
        } catch (error) {
          say(error.message, true);
        }
        button.disabled = false;
      });
      const item = document.createElement('li');
      item.append(output.name + ' · ' + (output.purpose === 'RECEIPT' ? 'receipts' : 'labels')
        + (output.available ? ' ' : ' · unavailable '), button);
      list.append(item);
    }
    if (!capabilities.outputs.length) say('No printer is shared with this browser.');
    return true;
  }

  async function start() {
    const station = await client.station(location.origin);
    element('station').textContent = 'Print Station: ' + station.info.stationName;
    const key = 'shared-print:' + station.info.stationId;
    const saved = JSON.parse(localStorage.getItem(key) || 'null');
    if (saved && await connected(station, saved, key)) return;
    const storeId = linkedStore();
    if (!storeId) {
      say('Open this page from the link on the Print Station.', true);
      return;
    }
    const form = element('pair');
    form.hidden = false;
    form.addEventListener('submit', async event => {
      event.preventDefault();
      element('connect').disabled = true;
      say('');
      try {
        const pairing = await client.pair(station, storeId, element('name').value.trim(), element('code').value,
          code => {
            form.hidden = true;
            element('verify').hidden = false;
            element('match').textContent = code;
          });
        localStorage.setItem(key, JSON.stringify(pairing));
        await connected(station, pairing, key);
      } catch (error) {
        form.hidden = false;
        element('verify').hidden = true;
        say(error.message, true);
      }
      element('connect').disabled = false;
    });
  }

  start().catch(error => say(error.message, true));
})();
