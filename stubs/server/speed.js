// Stand-in for the app's speed-test server, written for the app's tests and start command:
// a small working replacement serving downloads, uploads and the WebSocket ping/down/up paths.
'use strict';
const http = require('http');
const https = require('https');
const crypto = require('crypto');
const { WebSocketServer } = require('ws');

const MAX_SIZE = 10 * 1024 * 1024;
const MAX_COUNT = 100;
const UPLOAD_RATE = 16 * 1024 * 1024;
const png = crypto.randomBytes(50000);
let filler = null; // random bytes for /wsdown2, made on first use

const noop = () => {};

function handleRequest(req, res) {
  req.on('error', noop);
  res.on('error', noop);
  const urlPath = req.url.split('?')[0];
  if (req.method === 'GET' && urlPath === '/f-50000.png') {
    res.writeHead(200, { 'Content-Type': 'image/png', 'Content-Length': png.length });
    return res.end(png);
  }
  if (req.method === 'POST' && /^\/upload-[^/]+$/.test(urlPath)) {
    // Read at most UPLOAD_RATE bytes per second per request, like a real uplink, so that an upload
    // lasts as long as the client means it to instead of filling its declared length at once.
    let size = 0;
    const started = Date.now();
    req.on('data', (c) => {
      size += c.length;
      const ahead = size / UPLOAD_RATE * 1000 - (Date.now() - started);
      if (ahead > 0) {
        req.pause();
        setTimeout(() => req.resume(), ahead);
      }
    });
    req.on('end', () => {
      const body = JSON.stringify({ datasize: String(size) });
      res.writeHead(200, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(body) });
      res.end(body);
    });
    return;
  }
  req.resume();
  res.writeHead(404, { 'Content-Type': 'text/plain' });
  res.end('not found');
}

function wsPing(ws) {
  ws.on('message', (data, isBinary) => {
    if (!isBinary) ws.send(data.toString('utf8'));
  });
}

function wsDown(ws) {
  ws.on('message', (data, isBinary) => {
    if (isBinary) return;
    const m = /^\s*(\d+)-(\d+)\s*$/.exec(data.toString('utf8'));
    if (!m) return;
    const size = Math.min(Number(m[1]), MAX_SIZE);
    const count = Math.min(Number(m[2]), MAX_COUNT);
    if (!filler) filler = crypto.randomBytes(MAX_SIZE);
    const chunk = filler.subarray(0, size);
    for (let i = 0; i < count && ws.readyState === ws.OPEN; i++) ws.send(chunk, { binary: true });
  });
}

function wsUp(ws) {
  let total = 0;
  ws.on('message', (data, isBinary) => {
    if (!isBinary) return;
    total += data.length;
    ws.send(JSON.stringify({ datasize: String(total) }));
  });
}

function routeFor(urlPath) {
  if (urlPath === '/wsping') return wsPing;
  if (urlPath === '/wsdown2') return wsDown;
  if (/^\/wsup-[^/]+$/.test(urlPath)) return wsUp;
  return null;
}

const wss = new WebSocketServer({ noServer: true });

function attach(server) {
  server.on('upgrade', (req, socket, head) => {
    socket.on('error', noop);
    const route = routeFor(req.url.split('?')[0]);
    if (!route) return socket.destroy();
    wss.handleUpgrade(req, socket, head, (ws) => {
      ws.on('error', noop);
      route(ws);
    });
  });
  server.on('clientError', (err, socket) => socket.destroy());
  return server;
}

// Returns the plain HTTP and the HTTPS server (same handlers); tlsOptions: {pfx, passphrase}.
function createSpeedServers(tlsOptions) {
  return {
    plain: attach(http.createServer(handleRequest)),
    tls: attach(https.createServer(tlsOptions, handleRequest)),
  };
}

module.exports = { createSpeedServers };
