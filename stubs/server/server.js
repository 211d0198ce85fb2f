// Stand-in for the app's API server and speed-test server, written for the app's tests and
// start command: starts both on 127.0.0.1 (ports chosen by the OS) and prints "ports <api> <plain> <tls>".
// Usage: node server.js --pfx <file.p12> --passphrase <pw>   (exits when stdin closes)
'use strict';
const fs = require('fs');
const { createApiServer } = require('./api');
const { createSpeedServers } = require('./speed');

function parseArgs(argv) {
  const opts = {};
  for (let i = 0; i < argv.length; i++) {
    if (argv[i] === '--pfx') opts.pfx = argv[++i];
    else if (argv[i] === '--passphrase') opts.passphrase = argv[++i];
  }
  return opts;
}

function listen(server) {
  return new Promise((resolve, reject) => {
    server.once('error', reject);
    server.listen(0, '127.0.0.1', () => resolve(server.address().port));
  });
}

async function main() {
  const opts = parseArgs(process.argv.slice(2));
  if (!opts.pfx) {
    console.error('usage: node server.js --pfx <file.p12> --passphrase <pw>');
    process.exit(2);
  }
  process.stdin.on('end', () => process.exit(0));
  process.stdin.on('close', () => process.exit(0));
  process.stdin.on('error', () => process.exit(0));
  process.stdin.resume();

  const speed = createSpeedServers({ pfx: fs.readFileSync(opts.pfx), passphrase: opts.passphrase || '' });
  const ports = {};
  const api = createApiServer(ports); // reads the live ports when answering
  [ports.plain, ports.tls] = await Promise.all([listen(speed.plain), listen(speed.tls)]);
  const apiPort = await listen(api);
  process.stdout.write(`ports ${apiPort} ${ports.plain} ${ports.tls}\n`);
}

main().catch((err) => {
  console.error(err && err.stack ? err.stack : String(err));
  process.exit(1);
});
